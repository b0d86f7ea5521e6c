/*
 * Builds an immutable attachment record from a JSON string in one of two layouts. One is a flat
 * object carrying its own id, point_id and attachment fields. The other wraps a video object plus
 * a point object, and the point's id becomes pointId. Both branches read the same fields and turn
 * JSON null into null strings, into 0 for the created and updated times, and into null for the
 * deletion time.
 */
package app.api.model;

import app.util.DateUtil;

import java.text.ParseException;

import org.json.JSONException;
import org.json.JSONObject;

public class Attachment {
	public final long id;
	public final long pointId;
	public final String filename;
	public final String url;
	public final long createdAt;
	public final long updatedAt;
	/**
	 * Boxed so that an absent deletion time stays null rather than 0.
	 */
	public final Long deletedAt;

	public Attachment(final String jsonData) throws ParseException, JSONException {
		final JSONObject jsonObj = new JSONObject(jsonData);
		final JSONObject videoObj = jsonObj.has("video") ? jsonObj.getJSONObject("video") : null;
		// The point object is read whenever a video key exists, so a wrapper that has video but no
		// point throws JSONException.
		final JSONObject pointObj = jsonObj.has("video") ? jsonObj.getJSONObject("point") : null;
		if (videoObj == null) {
			// { id
			this.id = jsonObj.getLong("id");
			// }

			// { point_id
			this.pointId = jsonObj.getLong("point_id");
			// }

			// { filename
			Object resObj = jsonObj.get("filename");
			this.filename = resObj != JSONObject.NULL ? resObj.toString() : null;
			// }

			// { url
			resObj = jsonObj.get("url");
			this.url = resObj != JSONObject.NULL ? resObj.toString() : null;
			// }

			// { created_at
			resObj = jsonObj.get("created_at");
			// Every key read with get must be present even when its value is null, or
			// JSONException is thrown.
			this.createdAt = resObj != JSONObject.NULL ? DateUtil.parse(
					"yyyy-MM-dd HH:mm:ss", resObj.toString()) : 0;
			// }

			// { updated_at
			resObj = jsonObj.get("updated_at");
			this.updatedAt = resObj != JSONObject.NULL ? DateUtil.parse(
					"yyyy-MM-dd HH:mm:ss", resObj.toString()) : 0;
			// }

			// { deleted_at
			resObj = jsonObj.get("deleted_at");
			this.deletedAt = resObj != JSONObject.NULL ? DateUtil.parse(
					"yyyy-MM-dd HH:mm:ss", resObj.toString()) : null;
			// }
		} else {
			// { id
			this.id = videoObj.getLong("id");
			// }

			// { point_id
			this.pointId = pointObj.getLong("id");
			// }

			// { filename
			Object resObj = videoObj.get("filename");
			this.filename = resObj != JSONObject.NULL ? resObj.toString() : null;
			// }

			// { url
			resObj = videoObj.get("url");
			this.url = resObj != JSONObject.NULL ? resObj.toString() : null;
			// }

			// { created_at
			resObj = videoObj.get("created_at");
			this.createdAt = resObj != JSONObject.NULL ? DateUtil
					.parse("yyyy-MM-dd HH:mm:ss", resObj.toString()) : 0;
			// }

			// { updated_at
			resObj = videoObj.get("updated_at");
			this.updatedAt = resObj != JSONObject.NULL ? DateUtil.parse("yyyy-MM-dd HH:mm:ss",
					resObj.toString()) : 0;
			// }

			// { deleted_at
			resObj = videoObj.get("deleted_at");
			this.deletedAt = resObj != JSONObject.NULL ? DateUtil.parse("yyyy-MM-dd HH:mm:ss",
					resObj.toString()) : null;
			// }
		}
	}
}
