/*
 * Logs a video to the user's history by posting its id, then hands the server reply to
 * Utils.handleObjectData. doInBackground returns the reply when the post succeeds. When offline or
 * when the request throws, it returns a minimal JSON body, so onPostExecute always receives text
 * to parse.
 */
package AsyncTask;

import android.content.Context;
import android.os.AsyncTask;

import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;
import org.json.JSONTokener;

import utils.HttpConnection;
import utils.Utils;

/**
 * Background task that logs a video to the user's history.*/
public class VideoHistoryLogAsyncTask extends AsyncTask<Void, String, String> {

	private Context context;
	private String video_id ="";
	
	
	public VideoHistoryLogAsyncTask(Context ctx, String _videoId)
	{
		context = ctx;
		video_id = _videoId;
	}
	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		
	}
	@Override
	protected String doInBackground(Void... params) {
		boolean haveCnx = Utils.isOnline();
		String responseString;
		
		if(haveCnx == true)
		{
			try
			{
				HttpConnection httpCnx = new HttpConnection(context);
				ArrayList<NameValuePair> postParameters = new ArrayList<NameValuePair>();
				postParameters.add(new BasicNameValuePair("video_id", video_id));		
		
				responseString = httpCnx.doPost("https://api.example/api/v1/video/historyVideoLog", postParameters);
			}
			catch(Exception ex)
			{
				ex.printStackTrace();
				// A failed request yields the same body as having no connection, so the two cases
				// look identical afterwards.
				responseString = "{\"response\":\"false\"}";
			}
		}
		else
		{
			responseString = "{\"response\":\"false\"}";
		}
		
		return responseString;
	}
	
	@Override
	protected void onPostExecute(String result) {
		
		try
		{			
			JSONTokener jsonTokener = new JSONTokener(result);
			JSONObject jsonObject = new JSONObject(jsonTokener);
			
			boolean isOk = Utils.handleObjectData(context, jsonObject);
			if(isOk)
			{
				JSONObject error = jsonObject.getJSONObject("error");
				
				// The code is read only when present, and no toast is shown for a non-zero code,
				// unlike the report and upload tasks.
				if(!error.isNull("code"))
				{
					error.getString("code");
				}
				
			}
			
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
	}
}
