package com.dallevel.rest;

import java.util.Map;

import retrofit.client.Response;
import retrofit.http.Field;
import retrofit.http.FormUrlEncoded;
import retrofit.http.Multipart;
import retrofit.http.POST;
import retrofit.http.Part;
import retrofit.http.PartMap;
import retrofit.mime.TypedFile;
import retrofit.mime.TypedInput;

/**
 * Sharing through the web service: share links, SMS and e-mail for devices that cannot send
 * them themselves.
 */
public interface PhotoShareService {

	/**
	 * Stores one photo for sharing; the body of the answer is the plain-text id of its share page
	 * {baseUrl}/share/{id}.
	 */
	@Multipart
	@POST("/share")
	Response sharePhoto(
			@Part("user") String user,
			@Part("album") String album,
			@Part("photo") TypedInput photo);

	/**
	 * Texts the message to each of the comma-separated numbers.
	 */
	@FormUrlEncoded
	@POST("/sms")
	Response sendSms(@Field("user") String user, @Field("to") String to, @Field("message") String message);

	/**
	 * Mails the photos (parts "photo0", "photo1", ...) to the comma-separated addresses.
	 */
	@Multipart
	@POST("/email")
	Response sendEmail(
			@Part("user") String user,
			@Part("to") String to,
			@Part("subject") String subject,
			@PartMap Map<String, TypedFile> photos);
}
