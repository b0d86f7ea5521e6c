package app.api;

import app.api.model.ApiError;
import app.api.model.Comment;
import app.api.model.TokenProvider;
import app.api2.ServerApi;
import app.device.ApiResult;
import app.util.AsyncTask2;
import app.device.net.Logger;

/**
 * The client comment API
 */
public class CommentApi {

	private static final String tag = "e";

	/**
	 * Creates a comment with the specified type, id and content.
	 *
	 * @param CommentableType the type of the item to comment on.
	 * @param id the ID of the item to comment on.
	 * @param content the comment to add.
	 * @param callback the callback to receive data from the create comment task.
	 * @param tokenProvider the token provider to provide AccessToken to api.
	 *
	 */
	public static void createComment(final String CommentableType,
									  final String id,
									  final String content,
									  final CreateCommentCallback callback,
									  final TokenProvider tokenProvider) {

		new AsyncTask2<ApiResult<Comment>, Void>(

				new AsyncTask2.TaskBody<ApiResult<Comment>, Void>() {
					@Override
					public void run(AsyncTask2.Emitter<ApiResult<Comment>> emitter,
									   Void... variadic) {

						// A null provider gives a null token, which is turned into a failure
						// result.
						String token = (tokenProvider != null)
								? tokenProvider.token()
								: null;
						ApiResult<Comment> result = requestCreateComment(CommentableType, id, content, token);
						emitter.emit(result);
					}
				},

				new AsyncTask2.Callback<ApiResult<Comment>>() {
					@Override
					public void onComplete(ApiResult<Comment> result) {
						// With a null callback the request still runs and its result is dropped.
						if (callback != null) {
							callback.onResult(result.success, result.data, result.error);
						}
					}
				})

				.execute();
	}

	/**
	 * Creates a comment with the specified type, id and content and returns the response from the JSON message.
	 */
	private static ApiResult<Comment> requestCreateComment(String CommentableType, String id, String content, String token) {

		// A missing token fails before any request is made.
		if (token == null) {
			return new ApiResult<>(false, null, ApiError.ofMessage("token == null"));
		}

		// The type, id and content are passed as given, and no emptiness check is made here.
		ApiResult<String> result = ServerApi.createComment(token, CommentableType, id, content);

		if (!result.success) {
			Logger.error(tag, "createComment() - create_comment: " + result);
			return new ApiResult<>(false, null, result.error);
		}

		// JSON and date parse errors both give one failure message. The exception is logged, not
		// thrown, so the callback still gets a result.
		try {
			Comment comment = new Comment(result.data);

			return new ApiResult<>(true, comment, null);
		}
		catch (org.json.JSONException|java.text.ParseException e) {
			ApiResult<Comment> r = new ApiResult<>(false, null, ApiError.ofMessage("Comments create_comment api result can not be parsed."));
			Logger.error(tag, "createComment() - create_comment: " + r, e);
			return r;
		}
	}

	/**
	 * The callback for create comment task.
	 */
	public interface CreateCommentCallback {
		/**
		 * Invoked after the comment is created or when an error occurs.
		 *
		 * @param successful true if the comment was created; otherwise, false.
		 * @param comment the comment created or null.
		 * @param error the error object or null.
		 */
		void onResult(boolean successful, Comment comment, ApiError error);
	}
}
