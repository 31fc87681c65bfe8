/*
 * Result holder whose extra value is a Throwable.
 */
package BaseTask;

public class LoaderResponse<T> extends BaseTaskResponse<T, Throwable> {

}
