package app.api;

import app.api.model.ApiError;
import app.api.model.AudioRecord;
import app.api.model.JsonResult;
import app.api.model.TokenProvider;
import app.api2.ServerApi;
import app.device.ApiResult;
import app.util.AsyncTask2;
import app.device.net.Logger;

/**
 * The client audio API.
 */
public class AudioApi {

	private static final String tag = "a";

	/**
	 * Creates a audio record with the specified filename.
	 *
	 * @param id the ID to associate with the new audio record.
	 * @param filename the name of the audio file.
	 * @param callback the callback to receive data from the create audio task.
	 * @param tokenProvider the token provider to provide AccessToken to api.
	 */
	public static void createAudio(String id,
									String filename,
									final CreateAudioCallback callback,
									final TokenProvider tokenProvider) {

		new AsyncTask2<ApiResult<AudioRecord>, Void>(

				new AsyncTask2.TaskBody<ApiResult<AudioRecord>, Void>() {
					@Override
					public void run(AsyncTask2.Emitter<ApiResult<AudioRecord>> emitter,
									   Void... variadic) {

						// The token is read inside the task body, so the provider is asked when
						// the task runs, not when createAudio is called. A null provider gives a
						// null token, which requestCreateAudio turns into a failure result without
						// contacting the server.
						String token = (tokenProvider != null)
								? tokenProvider.token()
								: null;
						ApiResult<AudioRecord> result = requestCreateAudio(id, filename, token);
						emitter.emit(result);
					}
				},

				new AsyncTask2.Callback<ApiResult<AudioRecord>>() {
					@Override
					public void onComplete(ApiResult<AudioRecord> result) {
						// With a null callback the request is still made and its result is
						// dropped.
						if (callback != null) {
							callback.onResult(result.success, result.data, result.error);
						}
					}
				})

				.execute();
	}

	/**
	 * Deletes the specified audio.
	 *
	 * @param id the ID of the audio to be deleted.
	 * @param callback the callback to receive data from the delete audio task.
	 * @param tokenProvider the token provider to provide AccessToken to api.
	 */
	public static void deleteAudio(String id,
									final DeleteAudioCallback callback,
									final TokenProvider tokenProvider) {

		new AsyncTask2<ApiResult<JsonResult>, Void>(

				new AsyncTask2.TaskBody<ApiResult<JsonResult>, Void>() {
					@Override
					public void run(AsyncTask2.Emitter<ApiResult<JsonResult>> emitter,
									   Void... variadic) {

						// As in createAudio, a null provider gives a null token, and the request
						// step answers that with a failure result.
						String token = (tokenProvider != null)
								? tokenProvider.token()
								: null;
						ApiResult<JsonResult> result = requestDeleteAudio(id, token);
						emitter.emit(result);
					}
				},

				new AsyncTask2.Callback<ApiResult<JsonResult>>() {
					@Override
					public void onComplete(ApiResult<JsonResult> result) {
						// With a null callback the request is still made and its result is
						// dropped.
						if (callback != null) {
							callback.onResult(result.success, result.data, result.error);
						}
					}
				})

				.execute();
	}

	/**
	 * Creates a audio record with the specified filename and returns the response from the JSON message.
	 */
	private static ApiResult<AudioRecord> requestCreateAudio(String id, String filename, String token) {

		// This is checked before any request, so a missing token never reaches SocialApi and the
		// caller gets a failed result with a message.
		if (token == null) {
			return new ApiResult<>(false, null, ApiError.ofMessage("token == null"));
		}

		ApiResult<String> result = ServerApi.createAudio(token, id, filename);

		// The server's error is passed through unchanged and data stays null. Only the raw result
		// is logged.
		if (!result.success) {
			Logger.error(tag, "createAudio() - create_audio: " + result);
			return new ApiResult<>(false, null, result.error);
		}

		// Parse errors are caught, logged and returned as a failed result with its own message.
		// Nothing is thrown, so the callback always receives a result.
		try {
			AudioRecord audioRecord = new AudioRecord(result.data);
			return new ApiResult<>(true, audioRecord, null);
		}
		catch (org.json.JSONException|java.text.ParseException e) {
			ApiResult<AudioRecord> r = new ApiResult<>(false, null, ApiError.ofMessage("Audios create_audio api result can not be parsed."));
			Logger.error(tag, "createAudio() - create_audio: " + r, e);
			return r;
		}
	}

	/**
	 * Deletes the specified audio and returns the response from the JSON message.
	 */
	private static ApiResult<JsonResult> requestDeleteAudio(String id, String token) {

		// A missing token fails here before any request is made.
		if (token == null) {
			return new ApiResult<>(false, null, ApiError.ofMessage("token == null"));
		}

		ApiResult<String> result = ServerApi.getAudio(token, id);

		if (!result.success) {
			Logger.error(tag, "deleteAudio() - delete_audio: " + result);
			return new ApiResult<>(false, null, result.error);
		}

		// Only JSONException can come out of JsonResult, so this catch omits ParseException.
		try {
			JsonResult jsonResult = new JsonResult(result.data);
			return new ApiResult<>(true, jsonResult, null);
		}
		catch (org.json.JSONException e) {
			ApiResult<JsonResult> r = new ApiResult<>(false, null, ApiError.ofMessage("Audios delete_audio api result can not be parsed."));
			Logger.error(tag, "deleteAudio() - delete_audio: " + r, e);
			return r;
		}
	}

	/**
	 * The callback for create audio task.
	 */
	public interface CreateAudioCallback {
		/**
		 * Invoked after the audio was created or when an error occurs.
		 *
		 * @param successful true if the audio was created; otherwise, false.
		 * @param audio the new audio record.
		 * @param error the error object or null.
		 */
		void onResult(boolean successful, AudioRecord audio, ApiError error);
	}

	/**
	 * The callback for delete audio task.
	 */
	public interface DeleteAudioCallback {
		/**
		 * Invoked after the audio was deleted or when an error occurs.
		 *
		 * @param successful true if the audio was deleted; otherwise, false.
		 * @param ok the parsed result.
		 * @param error the error object or null.
		 */
		void onResult(boolean successful, JsonResult ok, ApiError error);
	}
}
