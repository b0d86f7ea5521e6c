/*
 * Parses a category's id, emoji, title and timestamps from a JSON object. When present, its groups
 * are parsed into a PagedList of Group, with each element handled by Group's own constructor.
 */
package app.api.model;

import java.text.ParseException;

import org.json.JSONException;
import org.json.JSONObject;

import app.util.DateUtil;

public class Category
{
    public final long id;
    public final String emoji;
    public final String title;
    public final long createdAt;
    public final long updatedAt;
    public final PagedList<Group> groups;

    public Category(String json) throws ParseException, JSONException
    {
        JSONObject json_object = new JSONObject(json);
        // id, emoji, title, created_at and updated_at must all be present, even if null, because
        // get throws JSONException on an absent key. A JSON null time becomes 0.
        id = json_object.getLong("id");
        Object obj = json_object.get("emoji");
        emoji = obj != JSONObject.NULL ? obj.toString() : null;
        obj = json_object.get("title");
        title = obj != JSONObject.NULL ? obj.toString() : null;
        obj = json_object.get("created_at");
        createdAt = obj != JSONObject.NULL ? DateUtil.parse("yyyy-MM-dd HH:mm:ss", obj.toString()) : 0;
        obj = json_object.get("updated_at");
        updatedAt = obj != JSONObject.NULL ? DateUtil.parse("yyyy-MM-dd HH:mm:ss", obj.toString()) : 0;
        // groups is null when the key is absent or JSON null.
        groups = json_object.has("groups") && (obj = json_object.get("groups")) != JSONObject.NULL ? new PagedList<>(
                obj.toString(),
                new PagedList.ItemParser<Group>()
                {
                    @Override
                    public Group parse(String json) throws ParseException, JSONException
                    {
                        return new Group(json);
                    }
                }) : null;
    }
}
