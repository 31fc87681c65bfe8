/*
 * Sends a report against a video or a user, together with a reason, and shows a generic error
 * toast when the server's error code is not "0". The report type decides which kind is sent. The
 * constructor captures all inputs, doInBackground posts the request, and onPostExecute parses the
 * reply on the UI thread.
 */
package AsyncTask;

import android.content.Context;
import android.os.AsyncTask;

import com.lorsaro.R;

import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

import utils.HttpConnection;
import utils.Utils;

/**
 * Report Task
 * */
public class ReportAsyncTask extends AsyncTask<Void, String, String> {

	private Context context;
	private String reportType;
	private String reason;
	private String id;
	
	
	public ReportAsyncTask(Context ctx, String _rType, String _id, String _reason)
	{
		context = ctx;
		reportType = _rType;
		reason = _reason;
		id = _id;
		
	}
	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		
	}
	@Override
	protected String doInBackground(Void... params) {
		boolean haveCnx = Utils.isOnline();
		String apilink = null;
		String responseString;	
		HttpConnection httpCnx = new HttpConnection(context);
		ArrayList<NameValuePair> postParameters = new ArrayList<NameValuePair>();
		
		if(haveCnx == true)
		{	
			// reportType selects both the endpoint path and the name of the id parameter:
			// "videoreport" sends video_id to video/reportVideo, "userreport" sends
			// reported_user_id to user/reportUser.
			if(reportType.equals("videoreport"))
			{
				apilink = "video/reportVideo";
				postParameters.add(new BasicNameValuePair("video_id", id));	
			}
			else if(reportType.equals("userreport"))
			{
				apilink = "user/reportUser";
				postParameters.add(new BasicNameValuePair("reported_user_id", id));
			}
			
			postParameters.add(new BasicNameValuePair("reason_type", reason));	
			responseString = httpCnx.doPost("https://api.example/api/v1/" + apilink, postParameters);
		}
		else
		{
			// When offline, no request is made; this small JSON body still goes through
			// onPostExecute, which parses it exactly like a server reply.
			responseString = "{\"response\":\"false\"}";
		}
		
		return responseString;
	}
	
	@Override
	protected void onPostExecute(String result) {
		
		try
		{			
			JSONObject jObj = new JSONObject(result);
			boolean isOk = Utils.handleObjectData(context, jObj);
			if(isOk)
			{
				String code = "";
				JSONObject error = jObj.getJSONObject("error");
				code = error.isNull("code") ? "" : error.getString("code");
				if(! code.equals("0"))
				{
					Utils.showToast(context, context.getString(R.string.error_occurred));
				}			
			}
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
	}
}
