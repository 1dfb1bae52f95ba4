/*
 * Retrofit interface that posts print data, a media size and a MIME type as a multipart form to
 * /format.
 */
package com.dallevel.rest;

import retrofit.client.Response;
import retrofit.http.Multipart;
import retrofit.http.POST;
import retrofit.http.Part;
import retrofit.mime.TypedInput;

public interface PrintFormatter {

	@Multipart
	@POST("/format")
	Response formatPrintJob(
			@Part("data") TypedInput data,
			@Part("mediaSize") String mediaType,
			@Part("mimeType") String mimeType
	);
}
