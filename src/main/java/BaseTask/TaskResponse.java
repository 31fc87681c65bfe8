/*
 * Task result holder whose extra value is a Throwable.
 */
package BaseTask;

public class TaskResponse<T> extends BaseTaskResponse<T, Throwable> {

}
