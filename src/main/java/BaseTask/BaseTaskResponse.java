/*
 * Generic result holder for tasks, carrying a status code, a data payload and an extra value of a
 * second type. The constructors fill status and data; building from data alone marks the result
 * STATUS_OK.
 */
package BaseTask;

public class BaseTaskResponse<T, E> {

	public static interface StatusCode {
		/**
		 * Codes are offsets from 0: OK is 1, network error 2, data error 4 and warning 8, with
		 * first-time network error at 22.
		 */
		public static final int STATUS_OK_START = 0;
		public static final int STATUS_OK = STATUS_OK_START + 1;
		public static final int STATUS_NETWORK_ERROR = STATUS_OK_START + 2;
		public static final int STATUS_DATA_ERROR = STATUS_OK_START + 4;
		public static final int STATUS_WARNING = STATUS_OK_START + 8;
		public static final int STATUS_FIRST_TIME_NETWORK_ERROR = STATUS_OK_START + 22;
	}

	public int status;
	public T data;
	public E extra;

	/**
	 * Leaves status at 0, which equals STATUS_OK_START rather than STATUS_OK.
	 */
	public BaseTaskResponse() {

	}

	public BaseTaskResponse(int status) {
		this.status = status;
		this.data = null;
	}

	public BaseTaskResponse(T data) {
		this.status = BaseTaskResponse.StatusCode.STATUS_OK;
		this.data = data;
	}

	public BaseTaskResponse(int status, T data) {
		this.status = status;
		this.data = data;
	}

	@Override
	public String toString() {
		return "TaskResponse [status=" + status + ", data=" + data + ", extra="
				+ extra + "]";
	}
	
}
