package com.brividex.nuilibs;

/**
 * The answer of a cloud call. On failure HttpCode is 400 or more and Errors holds the cloud's text.
 */
public class Result {
	public boolean Result;
	public long ValueLong;
	public String ValueString = "";
	public int HttpCode;
	public String Errors = "";

	public Result() { }

	public Result(boolean result, long valueLong, String errors, int httpCode) {
		Result = result;
		ValueLong = valueLong;
		Errors = errors;
		HttpCode = httpCode;
	}
}
