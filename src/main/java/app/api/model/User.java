/*
 * Builds an immutable user record from one JSON object. Email, phone and role are optional keys.
 * Username, full_name, gender, birthday, locale, avatar, avatar_url, created_at and updated_at
 * must be present, and a JSON null becomes null or, for the times, 0. The nested points, routes,
 * drawings, posts and groups are each handed to PagedList with an item parser that builds one
 * element per JSON string. Devices are parsed and then discarded, and facebook_id and avatar are
 * only read.
 */
package app.api.model;

import app.util.DateUtil;

import java.text.ParseException;

import org.json.JSONException;
import org.json.JSONObject;

public class User {
	public final long id;
	public final String email;
	public final String phone;
	public final String username;
	public final String fullName;
	public final String gender;
	public final String birthday;
	public final String locale;
	public final String avatarUrl;
	public final long createdAt;
	public final long updatedAt;
	public final String role;
	public final PagedList<Point2> points;
	public final PagedList<Route> routes;
	public final PagedList<Drawing> drawings;
	public final PagedList<Post> posts;
	public final PagedList<Group> groups;

	/**
	 * Throws JSONException if jsonData is not a JSON object or has no id that getLong can read as
	 * a number.
	 */
	public User(final String jsonData) throws ParseException, JSONException {
		final JSONObject jsonObj = new JSONObject(jsonData);

		// { id
		this.id = jsonObj.getLong("id");

		// { email
		String email = null;
		// has guards the lookup, so a missing email and a JSON null email both leave the field
		// null.
		if (jsonObj.has("email")) {
			final Object resObj = jsonObj.get("email");
			if (resObj != JSONObject.NULL) {
				email = resObj.toString();
			}
		}
		this.email = email;
		// }

		// { phone
		String phone = null;
		if (jsonObj.has("phone")) {
			final Object resObj = jsonObj.get("phone");
			if (resObj != JSONObject.NULL) {
				phone = resObj.toString();
			}
		}
		this.phone = phone;
		// }

		// { facebook_id (read but not stored)
		if (jsonObj.has("facebook_id")) {
			final Object resObj = jsonObj.get("facebook_id");
			if (resObj != JSONObject.NULL) {
				resObj.toString();
			}
		}// }

		// { username
		Object resObj = jsonObj.get("username");
		// From here on get is used without has, so each of these keys must be present even when
		// its value is null.
		this.username = resObj != JSONObject.NULL ? resObj.toString() : null;
		// }

		// { full_name
		resObj = jsonObj.get("full_name");
		this.fullName = resObj != JSONObject.NULL ? resObj.toString() : null;
		// }

		// { gender
		resObj = jsonObj.get("gender");
		this.gender = resObj != JSONObject.NULL ? resObj.toString() : null;
		// }

		// { birthday
		resObj = jsonObj.get("birthday");
		this.birthday = resObj != JSONObject.NULL ? resObj.toString() : null;
		// }

		// { locale
		resObj = jsonObj.get("locale");
		this.locale = resObj != JSONObject.NULL ? resObj.toString() : null;
		// }

		// { avatar (read but not stored)
		resObj = jsonObj.get("avatar");
		if (resObj != JSONObject.NULL) {
			resObj.toString();
		}
		// }

		// { avatar_url
		resObj = jsonObj.get("avatar_url");
		this.avatarUrl = resObj != JSONObject.NULL ? resObj.toString() : null;
		// }

		// { created_at
		resObj = jsonObj.get("created_at");
		// Null timestamps become 0, which cannot be told apart from a real zero time once stored.
		this.createdAt = resObj != JSONObject.NULL ? DateUtil.parse(
				"yyyy-MM-dd HH:mm:ss", resObj.toString()) : 0;
		// }

		// { updated_at
		resObj = jsonObj.get("updated_at");
		this.updatedAt = resObj != JSONObject.NULL ? DateUtil.parse(
				"yyyy-MM-dd HH:mm:ss", resObj.toString()) : 0;
		// }

		// { role
		String strObj = null;
		// role is optional, like email and phone.
		if (jsonObj.has("role")) {
			resObj = jsonObj.get("role");
			strObj = resObj != JSONObject.NULL ? resObj.toString() : null;
		}
		this.role = strObj;
		// }

		// { devices (parsed but not stored)
		if (jsonObj.has("devices") && (resObj = jsonObj.get("devices")) != JSONObject.NULL) {
			// The device list is built and then dropped, so its only effect is that a malformed
			// device entry can make this constructor throw.
			new PagedList<DeviceInfo>(resObj.toString(), new PagedList.ItemParser<DeviceInfo>() {
				@Override
				public DeviceInfo parse(final String json) throws ParseException, JSONException {
					return new DeviceInfo(json);
				}
			});
		}
		// }

		// { points
		if (jsonObj.has("points") && (resObj = jsonObj.get("points")) != JSONObject.NULL) {
			// The assignment inside the condition reuses resObj; when the key is absent or JSON
			// null the field stays null rather than an empty list.
			this.points = new PagedList<Point2>(resObj.toString(), new PagedList.ItemParser<Point2>() {
				@Override
				public Point2 parse(final String json) throws ParseException, JSONException {
					return new Point2(json);
				}
			});
		} else {
			this.points = null;
		}
		// }

		// { routes
		if (jsonObj.has("routes") && (resObj = jsonObj.get("routes")) != JSONObject.NULL) {
			// Routes, drawings, posts and groups follow the same pattern, each with its own item
			// parser.
			this.routes = new PagedList<Route>(resObj.toString(), new PagedList.ItemParser<Route>() {
				@Override
				public Route parse(final String json) throws ParseException, JSONException {
					return new Route(json);
				}
			});
		} else {
			this.routes = null;
		}
		// }

		// { drawings
		if (jsonObj.has("drawings") && (resObj = jsonObj.get("drawings")) != JSONObject.NULL) {
			this.drawings = new PagedList<Drawing>(resObj.toString(), new PagedList.ItemParser<Drawing>() {
				@Override
				public Drawing parse(final String json) throws ParseException, JSONException {
					return new Drawing(json);
				}
			});
		} else {
			this.drawings = null;
		}
		// }

		// { posts
		if (jsonObj.has("posts") && (resObj = jsonObj.get("posts")) != JSONObject.NULL) {
			this.posts = new PagedList<Post>(resObj.toString(), new PagedList.ItemParser<Post>() {
				@Override
				public Post parse(final String json) throws ParseException, JSONException {
					return new Post(json);
				}
			});
		} else {
			this.posts = null;
		}
		// }

		// { groups
		if (jsonObj.has("groups") && (resObj = jsonObj.get("groups")) != JSONObject.NULL) {
			this.groups = new PagedList<Group>(resObj.toString(), new PagedList.ItemParser<Group>() {
				@Override
				public Group parse(final String json) throws ParseException, JSONException {
					return new Group(json);
				}
			});
		} else {
			this.groups = null;
		}
		// }
	}
}
