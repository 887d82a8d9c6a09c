/*
 * Service start, stop and error events, plus scan start and stop with a token and timestamp, and
 * scan results.
 */
package com.valtenor.sdk;

interface IValteNorSDKServiceCallback
{
	void onDidStartService();
	void onDidStopService();
	void onDidFailWithError(BCError error);
	void onScanStart(String token, long fromTimeStamp);
	void onScanStop(String token, long fromTimeStamp);
	void onScanResult(String jsonHexScanResult);
}
