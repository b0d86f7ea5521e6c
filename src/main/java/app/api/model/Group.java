/*
 * Parses a group from a JSON object: scalar fields first, then up to seven optional nested lists.
 * Each list is built as a PagedList whose ItemParser hands every element's JSON to that model's
 * constructor. Parsing is all or nothing: a failure in any nested element propagates as
 * JSONException or ParseException, and no Group is built. Required scalar keys must exist even
 * when null, while role, status and muted may be absent.
 */
package app.api.model;

import java.text.ParseException;

import org.json.JSONException;
import org.json.JSONObject;

import app.util.DateUtil;

public class Group
{

    public final long id;
    public final Long categoryId;
    public final String type;
    public final String name;
    public final String shortName;
    public final String description;
    public final String avatarUrl;
    public final long createdAt;
    public final long updatedAt;
    /**
     * role and status are null when absent or JSON null, and muted defaults to false.
     */
    public final String role;
    public final boolean muted;
    public final String status;

    public final PagedList<User> users;
    public final PagedList<Notification2> messages;
    public final PagedList<Point2> points;
    public final PagedList<Route> routes;
    public final PagedList<Drawing> drawings;
    public final PagedList<Post> posts;
    public final PagedList<Picture> pictures;

    public Group(String json) throws ParseException, JSONException
    {
        JSONObject json_object = new JSONObject(json);
        // A missing id, category_id, type, name, short_name, description, avatar, avatar_url,
        // created_at or updated_at makes get throw JSONException.
        id = json_object.getLong("id");
        Object obj = json_object.get("category_id");
        // category_id goes through its string form, so 3 and "3" both give 3, while a non-numeric
        // value throws NumberFormatException.
        categoryId = obj != JSONObject.NULL ? Long.valueOf(obj.toString()) : null;
        obj = json_object.get("type");
        type = obj != JSONObject.NULL ? obj.toString() : null;
        obj = json_object.get("name");
        name = obj != JSONObject.NULL ? obj.toString() : null;
        obj = json_object.get("short_name");
        shortName = obj != JSONObject.NULL ? obj.toString() : null;
        obj = json_object.get("description");
        description = obj != JSONObject.NULL ? obj.toString() : null;
        obj = json_object.get("avatar");
        String avatar = obj != JSONObject.NULL ? obj.toString() : null;
        obj = json_object.get("avatar_url");
        avatarUrl = obj != JSONObject.NULL ? obj.toString() : null;
        obj = json_object.get("created_at");
        createdAt = obj != JSONObject.NULL ? DateUtil.parse("yyyy-MM-dd HH:mm:ss", obj.toString()) : 0;
        obj = json_object.get("updated_at");
        updatedAt = obj != JSONObject.NULL ? DateUtil.parse("yyyy-MM-dd HH:mm:ss", obj.toString()) : 0;
        // has is checked first so that get doesn't throw on a missing role. Both the missing case,
        // where obj is null, and JSON null then map to a Java null.
        obj = json_object.has("role") ? json_object.get("role") : null;
        role = obj != JSONObject.NULL && obj != null ? obj.toString() : null;
        // The has check short-circuits, so an absent muted is false; when the key is present,
        // getBoolean must succeed or the constructor throws.
        muted = json_object.has("muted") && json_object.getBoolean("muted");
        obj = json_object.has("status") ? json_object.get("status") : null;
        status = obj != JSONObject.NULL && obj != null ? obj.toString() : null;

        // Each list is null when its key is absent or JSON null.
        users = json_object.has("users") && (obj = json_object.get("users")) != JSONObject.NULL ? new PagedList<>(
                obj.toString(),
                new PagedList.ItemParser<User>()
                {
                    // Each ItemParser receives one element's JSON text and returns the model built
                    // from it.
                    @Override
                    public User parse(String json) throws ParseException, JSONException
                    {
                        return new User(json);
                    }
                }) : null;

        // The condition assigns obj inside the test, so obj.toString() below is the messages
        // value. Every list reuses obj this way, which is why each check must run has before get.
        messages = json_object.has("messages") && (obj = json_object.get("messages")) != JSONObject.NULL ? new PagedList<>(
                obj.toString(),
                new PagedList.ItemParser<Notification2>()
                {
                    @Override
                    public Notification2 parse(String json) throws ParseException, JSONException
                    {
                        return new Notification2(json);
                    }
                }) : null;

        points = json_object.has("points") && (obj = json_object.get("points")) != JSONObject.NULL ? new PagedList<>(
                obj.toString(),
                new PagedList.ItemParser<Point2>()
                {
                    @Override
                    public Point2 parse(String json) throws ParseException, JSONException
                    {
                        return new Point2(json);
                    }
                }) : null;

        routes = json_object.has("routes") && (obj = json_object.get("routes")) != JSONObject.NULL ? new PagedList<>(
                obj.toString(),
                new PagedList.ItemParser<Route>()
                {
                    @Override
                    public Route parse(String json) throws ParseException, JSONException
                    {
                        return new Route(json);
                    }
                }) : null;

        drawings = json_object.has("drawings") && (obj = json_object.get("drawings")) != JSONObject.NULL ? new PagedList<>(
                obj.toString(),
                new PagedList.ItemParser<Drawing>()
                {
                    @Override
                    public Drawing parse(String json) throws ParseException, JSONException
                    {
                        return new Drawing(json);
                    }
                }) : null;

        posts = json_object.has("posts") && (obj = json_object.get("posts")) != JSONObject.NULL ? new PagedList<>(
                obj.toString(),
                new PagedList.ItemParser<Post>()
                {
                    @Override
                    public Post parse(String json) throws ParseException, JSONException
                    {
                        return new Post(json);
                    }
                }) : null;

        pictures = json_object.has("pictures") && (obj = json_object.get("pictures")) != JSONObject.NULL ? new PagedList<>(
                obj.toString(),
                new PagedList.ItemParser<Picture>()
                {
                    @Override
                    public Picture parse(String json) throws ParseException, JSONException
                    {
                        return new Picture(json);
                    }
                }) : null;
    }
}
