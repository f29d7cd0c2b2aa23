/*
 * Runs server requests off the main thread and reports their outcome as one Response type. A
 * RequestRunable does the work inside AsyncTask, which tells an AsyncTaskListner when the request
 * starts and when it completes. A Response carries either a success flag with a result map or an
 * Error holding a numeric code and a message. errorResponseFor turns caught exceptions into those
 * codes, and the GResponse constructor converts a service reply.
 */
package com.mimelor;

import com.mimelor.exception.NoInternetConnectionException;
import com.mimelor.exception.NotSignedInException;
import com.mimelor.internal.ServiceResponse;

import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.HashMap;

public class SRequest {

	/**
	 * -1 is the fallback for any failure without a more specific cause; the 2000x codes share the
	 * error field with codes copied straight from service replies in Response(GResponse).
	 */
	public static final Integer ERROR_CODE_UN_KNOWN_ERROR = -1;
	public static final Integer ERROR_CODE_NO_INTERNET_CONNECTION = 20001;
	public static final Integer ERROR_CODE_UNKNOWN_HOST = 20002;
	public static final Integer ERROR_CODE_REQUEST_TIME_OUT = 20003;
	public static final Integer ERROR_CODE_NOT_SIGNED_ID = 20004;

	public static final Integer ERROR_CODE_COUPON_ALREADY_REDEEMED = 20005;
	public static final Integer ERROR_CODE_COUPON_EXPIRED = 20006;
	public static final Integer ERROR_CODE_INVALID_REDEEMPTION_CODE = 20007;


    /**
     * onPreExecute and onPostExecute run on the main thread, while doInBackground runs the runable
     * on a worker thread.
     */
    public static class AsyncTask extends android.os.AsyncTask<Void, Void, Response> {

		final RequestRunable runable;
		AsyncTaskListner listner;

		public AsyncTask(RequestRunable runable, AsyncTaskListner listner) {
			super();
			this.runable = runable;
			this.listner = listner;
		}

		@Override
		protected void onPreExecute() {
			if (listner != null)
				listner.onStartRequest();
			super.onPreExecute();
		}

		@Override
		protected Response doInBackground(Void... params) {
			Response response = null;
			try {
				// If the task is cancelled before it starts, run is skipped and null is returned.
				if (!isCancelled())
					response = runable.run();
			} catch (Exception e) {
				e.printStackTrace();
				// An exception thrown by run becomes the -1 unknown-error response, so the failure
				// reaches the listener as a Response instead of escaping the worker thread.
				response = Response.unKnownErrorRespnse();
			}
			return response;
		}

		@Override
		protected void onPostExecute(Response result) {
			// Completion is reported only for tasks that were not cancelled; if run itself
			// returned null, the listener receives null.
			if (!isCancelled()) {
				if (listner != null)
					listner.onCompleteRequest(result);
				super.onPostExecute(result);
			}
		}
	}

    public static class Error {
        public final Integer errorCode;
        public final String errorMsg;

		public Error(Integer errorCode, String errorMsg) {
			super();
			this.errorCode = errorCode;
			this.errorMsg = errorMsg;
		}

		public static Error unKnownErrorRespnse () {
			return new Error(ERROR_CODE_UN_KNOWN_ERROR, "Unknown error");
		}

		public static Error noInternetConnection () {
			return new Error(ERROR_CODE_NO_INTERNET_CONNECTION, "No internet connection");
		}

		public static Error notSignedInErrorResponse () {
			return new Error(ERROR_CODE_NOT_SIGNED_ID, "Please signin first");
		}

		public static Error requestTimeOutErrorResponse () {
			return new Error(ERROR_CODE_REQUEST_TIME_OUT, "Unable to connect to server, Please try again later");
		}

		public static Error unKnownHostErrorResponse () {
			return new Error(ERROR_CODE_UNKNOWN_HOST, "Unable to connect to server, Please try again later");
		}
    }

	public static class Response {
        public final boolean success;
        public HashMap<String, String> result = null;
        public final Error error;

		/**
		 * Builds a failure with a caller-chosen code and message; result keeps its null
		 * initializer.
		 */
		public Response(Integer errorCode, String errorMsg) {
            this.success = false;
            this.error = new Error(errorCode, errorMsg);
        }

        public Response(boolean success, HashMap<String, String> result, Error error) {
            this.success = success;
            this.result = result;
            this.error = error;
        }

		/**
		 * A null reply and a failed reply without error details both map to the -1 unknown error.
		 * An OK reply gets an empty result map rather than null, while a failed reply leaves
		 * result null.
		 */
		public Response(ServiceResponse.GResponse gResponse) {
			if (gResponse == null) {
				success = false;
				error = Error.unKnownErrorRespnse();
				result = null;
			} else if (gResponse.result == ServiceResponse.Result.OK) {
				success = true;
				error = null;
				result = new HashMap<String, String>();
			} else {
				success = false;
				if (gResponse.error == null) {
					error = Error.unKnownErrorRespnse();
				} else {
					error = new Error(gResponse.error.code, gResponse.error.message);
				}
			}
		}

		/**
		 * Compares the exact runtime class, so a subclass of a listed exception falls through to
		 * the unknown error. For example, a subclass of SocketTimeoutException yields code -1 and
		 * has its stack trace printed.
		 */
		public static Response errorResponseFor(Exception ce) {
			Response result = null;
			if (ce.getClass() == NotSignedInException.class) {
				result = notSignedInErrorResponse();
			}
			else if (ce.getClass() == NoInternetConnectionException.class) {
				result = noInternetConnectionErrorResponse();
			}
			else if (ce.getClass() == SocketTimeoutException.class) {
				result = requestTimeOutErrorResponse();
			}
			else if (ce.getClass() == UnknownHostException.class) {
				result = unKnownHostErrorResponse();
			} else {
				ce.printStackTrace();
				result = unKnownErrorRespnse();
			}
			return result;
		}

        public static Response unKnownErrorRespnse () {
            return new Response(false, null, Error.unKnownErrorRespnse());
        }

		public static Response noInternetConnectionErrorResponse () {
            return new Response(false, null, Error.noInternetConnection());
        }

		public static Response notSignedInErrorResponse () {
			return new Response(false, null, Error.notSignedInErrorResponse());
		}

		public static Response requestTimeOutErrorResponse () {
            return new Response(false, null, Error.requestTimeOutErrorResponse());
        }

		public static Response unKnownHostErrorResponse () {
            return new Response(false, null, Error.unKnownHostErrorResponse());
        }
    }

	/**
	 * Used through AsyncTask, run executes on the worker thread and may block; its return value is
	 * what onCompleteRequest receives.
	 */
	public static interface RequestRunable {
		Response run();
	}

	public static interface AsyncTaskListner {
		void onStartRequest();
		void onCompleteRequest(Response response);
	}

}
