/*
 * Uploads a local image as the current user's profile picture in a multipart request and stores
 * the returned photo value locally. doInBackground builds the entity from the file and the user id
 * taken from Utils.getUserInfo, records its length in totalSize and sends it. The entity's
 * listener publishes progress percentages against that length. onPostExecute checks the reply,
 * saves data.user.photo through Utils.setData and shows a success or error toast.
 */
package AsyncTask;

import android.content.Context;
import android.os.AsyncTask;
import android.widget.Toast;

import com.lorsaro.R;

import java.io.File;

import model.User;

import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.json.JSONObject;

import utils.AndroidMultiPartEntity;
import utils.HttpConnection;
import utils.Utils;

/**
 * Uploads the user's profile picture to the server.*/
public class UploadProfilePictureAsyncTask extends AsyncTask<Void, Integer, String> {

	/**
	 * Byte length of the whole multipart body; it is set just before sending so progress callbacks
	 * can scale sent bytes to a percentage.
	 */
	private long totalSize = 0;
	private Context context;
	private String imagePath;
	
	public UploadProfilePictureAsyncTask(Context ctx, String _path)
	{
		context = ctx;
		imagePath = _path;
	}
	
	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		
	}
	
	@Override
	protected void onProgressUpdate(Integer... progress) {
	}
	
	@Override
	protected String doInBackground(Void... params) {
				
		boolean haveCnx = Utils.isOnline();
		String responseString;		
		
		if(haveCnx == true)
		{			
			File imageFile = new File(imagePath);
			User user = Utils.getUserInfo(context);
			
			try
			{				
				AndroidMultiPartEntity entity = new AndroidMultiPartEntity(
						new AndroidMultiPartEntity.ProgressListener() {							
							@Override
							public void transferred(long num) {
								// Sent bytes become a whole percentage: with 512 of 2048 bytes
								// sent, 512 / 2048 * 100 publishes 25.
								publishProgress((int) (((float) num / totalSize) * 100.0F));
							}
						});
	
				entity.addPart("photo_file", new FileBody(imageFile));
				entity.addPart("user_id", new StringBody(user.getId()));
	
				// The length is taken after both parts are added so that it covers the whole body.
				totalSize = entity.getContentLength();			
				responseString = new HttpConnection(context).doUploadFile("https://api.example/api/v1/user/setProfilePic", entity);
			}
			catch(Exception ex)
			{
				ex.printStackTrace();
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
			JSONObject jObj = new JSONObject(result);
			boolean isOk = Utils.handleObjectData(context, jObj);
			if(isOk)
			{
				JSONObject error = jObj.getJSONObject("error");
				
				String code = error.isNull("code") ? "" : error.getString("code");
				
				if(! code.equals("0"))
				{
					Toast.makeText(context, context.getString(R.string.error_occurred), Toast.LENGTH_SHORT).show();
				}
				else
				{					
					JSONObject data = jObj.getJSONObject("data");
					JSONObject user = data.getJSONObject("user");
					
					// Only the photo field of the returned user is kept, stored under the key
					// photo.
					Utils.setData(context, "photo", user.getString("photo"));
					Toast.makeText(context, context.getString(R.string.upload_successfully), Toast.LENGTH_SHORT).show();					
				}
			}
			
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
	}
}
