/*
 * Retrofit interface for /submit, which uploads a photo with a multipart POST, removes one with
 * DELETE and lists stored names with GET.
 */
package com.dallevel.rest;

import java.util.List;

import retrofit.client.Response;
import retrofit.http.DELETE;
import retrofit.http.GET;
import retrofit.http.Multipart;
import retrofit.http.POST;
import retrofit.http.Part;
import retrofit.http.Query;
import retrofit.mime.TypedInput;

public interface PhotoSubmissionService {

	/**
	 * The thumb, screen and full parts carry image data, and the string parts name the photo, user
	 * and album.
	 */
	@Multipart
	@POST("/submit")
	Response submitPhoto(
			@Part("filename") String filename,
			@Part("displayName") String displayName,
			@Part("user") String user,
			@Part("album") String album,
			@Part("albumPassword") String password,
			@Part("thumb") TypedInput thumb,
			@Part("screen") TypedInput screen,
			@Part("full") TypedInput full);

	@DELETE("/submit")
	Response deletePhoto(@Query("filename") String filename, @Query("user") String user, @Query("album") String album);

	@GET("/submit")
	List<String> doGet(@Query("user") String user, @Query("album") String album);
}
