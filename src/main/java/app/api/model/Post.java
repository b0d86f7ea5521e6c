/*
 * Builds an immutable post from JSON text in one of two shapes. If a "post" key exists, the post
 * object sits beside an acting-user object and a group object; content may be missing there,
 * hasContent tells whether the key was present, and comments stay null. Otherwise a flat object
 * must hold every field, hasContent is always true, and an optional comments page is parsed
 * through PagedList with Comment items.
 */
package app.api.model;

import java.text.ParseException;

import org.json.JSONException;
import org.json.JSONObject;

import app.util.DateUtil;

public class Post {
    
    public final long id;
    public final long userId;
    public final long groupId;
    public final String title;
    public final String content;
    public final String cover;
    public final String urlPrefix;
    public final long createdAt;
    public final long updatedAt;
    public final Long deletedAt;
    public final boolean hasContent;
    public final PagedList<Comment> comments;
    
    public Post(String s) throws ParseException, JSONException {
        JSONObject json = new JSONObject(s);
        
        if (json.has("post")) {
            // wrapped form: the post, the acting user and the group come as separate objects
            JSONObject postJson = json.getJSONObject("post");
            // The chain leaves posterKey at the first present key in the order creator, updater,
            // deleter, sharer, since each else-if assigns it before testing; with "creator" and
            // "deleter" both present, creator wins.
            String posterKey = "creator";
            if (json.has(posterKey)) {
                // noop
            } else if (json.has(posterKey = "updater")) {
                // noop
            } else if (json.has(posterKey = "deleter")) {
                // noop
            } else if (json.has(posterKey = "sharer")) {
                // noop
            } else {
                // With none of the four keys there is no user id to read, so the post is rejected.
                throw new JSONException("can not find creator/updater/deleter/sharer");
            }
            
            JSONObject userJson = json.getJSONObject(posterKey);
            JSONObject groupJson = json.getJSONObject("group");
    
            this.id = postJson.getLong("id");
            // The ids come from the "id" key of the user and group objects rather than from
            // user_id and group_id.
            this.userId = userJson.getLong("id");
            this.groupId = groupJson.getLong("id");
            
            Object obj;
            obj = postJson.get("title");
            this.title = obj != JSONObject.NULL ? obj.toString() : null;
            // content is the one optional field in this shape: an absent key and a JSON null both
            // leave content null.
            obj = postJson.has("content") && postJson.get("content") != JSONObject.NULL ? postJson.get("content") : null;
            this.content = obj != null ? obj.toString() : null;
            obj = postJson.get("cover");
            this.cover = obj != JSONObject.NULL ? obj.toString() : null;
            obj = postJson.get("url_prefix");
            this.urlPrefix = obj != JSONObject.NULL ? obj.toString() : null;
            obj = postJson.get("created_at");
            this.createdAt = obj != JSONObject.NULL ? DateUtil.parse("yyyy-MM-dd HH:mm:ss", obj.toString()) : 0L;
            obj = postJson.get("updated_at");
            this.updatedAt = obj != JSONObject.NULL ? DateUtil.parse("yyyy-MM-dd HH:mm:ss", obj.toString()) : 0L;
            obj = postJson.get("deleted_at");
            this.deletedAt = obj != JSONObject.NULL ? DateUtil.parse("yyyy-MM-dd HH:mm:ss", obj.toString()) : null;
            // hasContent only checks that the key exists, so "content": null counts as having
            // content while content itself is null.
            this.hasContent = postJson.has("content");
            this.comments = null;
        } else {
            this.id = json.getLong("id");
            this.userId = json.getLong("user_id");
            this.groupId = json.getLong("group_id");
    
            Object obj;
            obj = json.get("title");
            this.title = obj != JSONObject.NULL ? obj.toString() : null;
            // Every field here, content included, must exist as a key; a missing key throws
            // JSONException, while JSON null maps to null.
            obj = json.get("content");
            this.content = obj != JSONObject.NULL ? obj.toString() : null;
            obj = json.get("cover");
            this.cover = obj != JSONObject.NULL ? obj.toString() : null;
            obj = json.get("url_prefix");
            this.urlPrefix = obj != JSONObject.NULL ? obj.toString() : null;
            obj = json.get("created_at");
            // DateUtil.parse reads timestamps with the pattern yyyy-MM-dd HH:mm:ss; a null
            // created_at or updated_at gives 0L, and a null deleted_at gives a null Long.
            this.createdAt = obj != JSONObject.NULL ? DateUtil.parse("yyyy-MM-dd HH:mm:ss", obj.toString()) : 0L;
            obj = json.get("updated_at");
            this.updatedAt = obj != JSONObject.NULL ? DateUtil.parse("yyyy-MM-dd HH:mm:ss", obj.toString()) : 0L;
            obj = json.get("deleted_at");
            this.deletedAt = obj != JSONObject.NULL ? DateUtil.parse("yyyy-MM-dd HH:mm:ss", obj.toString()) : null;
            this.hasContent = true;
            // If "comments" is absent or JSON null, the field is null.
            this.comments = json.has("comments") && json.get("comments") != JSONObject.NULL ? new PagedList<>(json.get("comments").toString(), new PagedList.ItemParser<Comment>() {
                @Override
                public Comment parse(String s) throws ParseException, JSONException {
                    return new Comment(s);
                }
            }) : null;
        }
        
    }
    
}
