/*
 * Searches users by keyword on the server and returns them as a list wrapped in a TaskResponse.
 * The constructor taking only a context supplies its own commander, whose executeAsync posts the
 * keyword and checks the reply through Utils.handleObjectData and the error code. It then turns
 * each entry of data.users into a VudvidUser. The keyword is passed as the first parameter of
 * executeAsync.
 */
package AsyncTask;

import BaseTask.BaseTask;
import BaseTask.TaskResponse;

import android.content.Context;

import com.lorsaro.R;

import java.util.ArrayList;

import model.VudvidUser;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

import utils.HttpConnection;
import utils.Utils;

public class GetSearchUsersTask extends BaseTask<TaskResponse<ArrayList<VudvidUser>>> {

	public GetSearchUsersTask(Context context,
			BaseTask.AbstractTaskCommander<TaskResponse<ArrayList<VudvidUser>>> commander) {
		super(context, commander);
	}

	public GetSearchUsersTask(Context context) {
		
		this(context, new AbstractTaskCommander<TaskResponse<ArrayList<VudvidUser>>>() {

			@Override
			public TaskResponse<ArrayList<VudvidUser>> executeAsync(
					Context context, Object... params) {
				
				TaskResponse<ArrayList<VudvidUser>> response = new TaskResponse<>();
				ArrayList<VudvidUser> usersArrayList = new ArrayList<VudvidUser>();
				
				// params[0] must be a String; a missing first parameter or another type throws
				// here, outside the try, before any request is made.
				String keyword = (String) params[0];
				
				HttpConnection httpCnx = new HttpConnection(
						context);
				ArrayList<NameValuePair> postParameters = new ArrayList<NameValuePair>();				
				postParameters.add(new BasicNameValuePair("keyword", keyword));				
				String responseString = httpCnx.doPost(
						"https://api.example/api/v1/user/searchUsers",
						postParameters);

				try
				{
					JSONObject jObj = new JSONObject(responseString);
					boolean isOk = Utils.handleObjectData(context, jObj);
					
					if(isOk)
					{
						JSONObject error = jObj.getJSONObject("error");
						// A missing or null code becomes an empty string. Like any value other
						// than "0", it shows the generic error toast and leaves the list empty.
						String code = error.isNull("code") ? "" : error.getString("code");
						if(!code.equals("0"))
						{
							Utils.showToast(context, context.getString(R.string.error_occurred));
						}
						else
						{
							JSONObject data = jObj.getJSONObject("data");
							JSONArray follows = data.getJSONArray("users");
							for(int i = 0; i < follows.length(); i++)
							{
								JSONObject fObj = follows.getJSONObject(i);
								
								String tid = fObj.getString("tid");
								String uid = fObj.getString("id");
								String fullname = fObj.getString("fullName");
								String username = fObj.getString("username");
								String photo = fObj.getString("photo");
								// Boolean.valueOf yields true only for the text true in any letter
								// case; any other text, such as 1, gives false.
								Boolean iFollow = Boolean.valueOf(fObj.getString("iFollow"));
								
								VudvidUser vuser = new VudvidUser(tid, uid, fullname, username, photo, null, null, null, iFollow);
								usersArrayList.add(vuser);
							}
						}
					}
				}
				catch(Exception ex)
				{
					// Any parse error, including one missing field in a single user, stops the
					// loop; users already added stay in the returned list.
					ex.printStackTrace();
				}
				
				// data is set on every path, so callers get an empty list rather than null on
				// failure; status keeps its default 0 from the no-argument constructor.
				response.data = usersArrayList;
				return response;
			}
		});
		
	}
	
	@Override
	public void executeAsync(Object... params) {
		super.executeAsync(params);
	}
	
	
}
