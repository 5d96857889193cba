package de.daltato.ulb.tudata.threedcompact;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Client for the conversion service. Every public method returns 0 when no id could be obtained.
 */
public class ThreeCompactServiceClient {

	/**
	 * Connects with the 3D-Compact-Service-Endpoint and sends a compaction
	 * assets JSON object.
	 * 
	 * @param endpoint
	 * @param jsonData
	 * @return 3D-Compact-Service ID
	 */
	public int send(String endpoint, JSONObject jsonData) {
		int id = 0;
		HttpURLConnection connection = null;

		try {
			URL url = new URL(endpoint);
			connection = (HttpURLConnection) url.openConnection();
			connection.setRequestMethod("POST");
			connection.setDoOutput(true);
	        connection.setRequestProperty("Content-Type", "application/json");
	        // Both waits are capped at 5 seconds. A timeout surfaces as an IOException and gives
	        // 0.
	        connection.setConnectTimeout(5000);
	        connection.setReadTimeout(5000);			

			// The body is written in the platform default charset. getOutputStream already opens
			// the connection.
			OutputStreamWriter out = new OutputStreamWriter(connection.getOutputStream());
			out.write(jsonData.toString());
			out.close();

			connection.connect();

			int responseCode = connection.getResponseCode();
			// Only 200 and 201 are read for an id. Any other status returns 0.
			if (responseCode == HttpURLConnection.HTTP_OK || responseCode == HttpURLConnection.HTTP_CREATED)
				id = getIdFromResponse(connection.getInputStream());
		} catch (MalformedURLException e) {
			// invalid endpoint, 0 is returned
		} catch (IOException e) {
			// request failed, 0 is returned
		} finally {
			if (connection != null)
				try {
					connection.disconnect();
				} catch (Exception e) {
					;
				}
		}
		return id;
	}

	/**
	 * Manual run: registers a sample file as an asset, then starts a compaction job for it.
	 */
	public static void main(String args[]) {
		ThreeCompactServiceClient client = new ThreeCompactServiceClient();
		String fileUrl = "https://datalib.example/bitstream/handle/repo/2274/ahg_loop.ply";
		int assetId = client.addAsset(fileUrl);
		System.out.println("assetId:" + assetId);

		int jobId = client.addJob(assetId);
		System.out.println("jobId:" + jobId);
	}
	
	/**
	 * If the asset id is 0, addJob sends no second request and 0 is returned.
	 */
	public int sendCompactJob(String fileUrl) {
		int assetId = this.addAsset(fileUrl);
		System.out.println("assetId:" + assetId);

		int jobId = this.addJob(assetId);
		System.out.println("jobId:" + jobId);
		
		return jobId;
	}

	/**
	 * Builds the data information as a JSON object, e.g.
	 * "mainUri": "https://3d-compact.com/teapot.ply"
	 * 
	 * @param fileUrl
	 * @return the asset JSON object
	 */
	private JSONObject buildAssetData(String fileUrl) {
		JSONObject jsonData = new JSONObject();
		jsonData.put("mainUri", fileUrl);
		return jsonData;
	}

	/**
	 * To make one POST with the asset JSON object.
	 * 
	 * @param fileUrl
	 * @return 3D-Compact-Service asset Id
	 */
	private int addAsset(String fileUrl) {
		JSONObject data = this.buildAssetData(fileUrl);
		String assetsEndpoint = "http://conversion.example/assets";

		return this.send(assetsEndpoint, data);
	}

	/**
	 * Builds the job information as a JSON object, e.g.
	 * "inputAssets": [ assetId ], "commands": "-e result.glb", "outputUri": ...
	 * 
	 * @param assetId
	 * @return the job JSON object, or null if assetId is 0
	 */
	private JSONObject buildJobData(int assetId) {
		// The command and the output target are fixed.
		JSONObject data = null;
		if (assetId != 0) {
			data = new JSONObject();
			JSONArray numbers = new JSONArray();
			numbers.put(assetId);

			data.put("inputAssets", numbers);
			data.put("commands", "-i 0 --compact -e result.glb");
			data.put("outputUri", 
				"https://upload.example/FileUploader/rest/upload");
		}
		return data;
	}

	/**
	 * To make one POST with the job JSON object.
	 * 
	 * @param assetId
	 * @return 3D-Compact-Service job Id
	 */
	private int addJob(int assetId) {
		int jobId = 0;
		JSONObject data = this.buildJobData(assetId);
		if (data != null) {
			String jobsEndpoint = "http://conversion.example/jobs";
			jobId = this.send(jobsEndpoint, data);
		}
		return jobId;
	}

	/**
	 * Retrieves the id sent by the 3D-Compact-Service.
	 * 
	 * @param is the response stream
	 * @return 3D-Compact-Service ID
	 */
	private int getIdFromResponse(InputStream is) {
		BufferedReader streamReader = new BufferedReader(new InputStreamReader(is));
		String inputStr;
		JSONObject responseObject = null;
		try {
			// Takes the first line that is a whole JSON object mentioning "id". A response object
			// spread over several lines gives 0.
			while ((inputStr = streamReader.readLine()) != null && responseObject == null)
				if (inputStr.startsWith("{") && inputStr.endsWith("}") && inputStr.contains("id")) {
					responseObject = new JSONObject(inputStr);
					return (int) responseObject.get("id");
				}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return 0;
	}
}
