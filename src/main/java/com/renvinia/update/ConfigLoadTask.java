/*
 * Fetches the configuration text on a background thread and copies values between named tag pairs
 * into UpdateManager's static fields. The fields are grouped into separately guarded blocks, so a
 * missing tag in one group does not stop the others from loading. In a failed group, fields
 * assigned before the failure keep their new values and the rest keep their defaults. The finally
 * block always calls UpdateManager.onLoadFinished, even when the fetch or parsing fails.
 */
package com.renvinia.update;

import android.os.AsyncTask;

import org.json.JSONArray;

final class ConfigLoadTask extends AsyncTask {

	/**
	 * Captured when the task is created, so configUrl must already be complete; start builds it
	 * before creating the task.
	 */
	String url = UpdateManager.configUrl;
	JSONArray json = null;

	@Override
	protected void onPreExecute() {
		
	}

	@Override
	protected Object doInBackground(Object... params) {

		String response = "";
		try {

			try {

				// On failure response stays empty, and every extraction below then throws and is
				// caught.
				response = UpdateManager.fetchText(url);
			} catch (Exception e) {
				
				e.printStackTrace();
			}

			// more app
			try {
				
				// Each start offset is the opening tag's length, for example 10 for "<app_more>".
				// When a closing tag is missing, indexOf returns -1, substring throws, and the
				// rest of this group is skipped.
				UpdateManager.moreApp = response.substring(response.indexOf("<app_more>") + 10, response.indexOf("</app_more>"));
				UpdateManager.moreTitle = response.substring(response.indexOf("<title_more>") + 12, response.indexOf("</title_more>"));
				UpdateManager.moreText = response.substring(response.indexOf("<text_more>") + 11, response.indexOf("</text_more>"));
				UpdateManager.moreUrl = response.substring(response.indexOf("<ulr_more>") + 10, response.indexOf("</ulr_more>"));				
			}
			catch (Exception e) {
				
				e.printStackTrace();
			}

			// more after
			try {
				
				// Non-numeric or missing text leaves moreAfter at its default. For example,
				// "<more_after>5</more_after>" sets it to 5.
				UpdateManager.moreAfter = Integer.parseInt(response.substring(response.indexOf("<more_after>") + 12, response.indexOf("</more_after>")));				
			}
			catch (Exception e) {

			}

			// up app prompt
			try {
				
				UpdateManager.upEnable = response.substring(response.indexOf("<up_enable>") + 11, response.indexOf("</up_enable>"));
				UpdateManager.upText = response.substring(response.indexOf("<up_text>") + 9, response.indexOf("</up_text>"));
				UpdateManager.upUrl = response.substring(response.indexOf("<up_url>") + 8, response.indexOf("</up_url>"));

				UpdateManager.upTitle = response.substring(response.indexOf("<up_title>") + 10, response.indexOf("</up_title>"));
				UpdateManager.upTextClose = response.substring(response.indexOf("<up_text_close>") + 15, response.indexOf("</up_text_close>"));
				UpdateManager.upTextUpdate = response.substring(response.indexOf("<up_text_update>") + 16, response.indexOf("</up_text_update>"));
				UpdateManager.upForceExit = response.substring(response.indexOf("<up_force_exit_app>") + 19, response.indexOf("</up_force_exit_app>"));
				
				String active = response.substring(response.indexOf("<up_active_after>") + 17, response.indexOf("</up_active_after>"));

				// A value that is not numeric leaves upActiveAfter unchanged, while the other up_
				// fields in this group have already been set.
				try {
					
					UpdateManager.upActiveAfter = Integer.parseInt(active);
				}
				catch (Exception e) {
					
					e.printStackTrace();
				}
			}
			catch (Exception e) {

				e.printStackTrace();
			}

			// welcome ads
			try {
				try {

					UpdateManager.adsWelcome = response.substring(response.indexOf("<ads_welcome>") + 13, response.indexOf("</ads_welcome>"));
					UpdateManager.hideAdsByBack = response.substring(response.indexOf("<hideadsbyback>") + 15, response.indexOf("</hideadsbyback>"));
					UpdateManager.hideAdsDownloadByBack = response.substring(response.indexOf("<hideadsDownLoadbyback>") + 23, response.indexOf("</hideadsDownLoadbyback>"));
				}
				catch (Exception e) {

					e.printStackTrace();
				}

				try {

					UpdateManager.enable = response.substring(response.indexOf("<enable>") + 8, response.indexOf("</enable>"));
					UpdateManager.language = response.substring(response.indexOf("<ilanguage>") + 11, response.indexOf("</ilanguage>"));
					UpdateManager.country = response.substring(response.indexOf("<icountry>") + 10, response.indexOf("</icountry>"));
				}
				catch (Exception e) {

					e.printStackTrace();
				}
			}
			catch (Exception e) {

				e.printStackTrace();
			}
		}
		catch (Exception e) {
			
			e.printStackTrace();
		}
		finally {

			// Runs on this background thread after every outcome.
			UpdateManager.onLoadFinished();
		}

		return null;
	}
	
	@Override
	protected void onPostExecute(Object result) {
		
	}
}
