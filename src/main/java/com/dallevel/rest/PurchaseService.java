/*
 * Retrofit interface that fetches a list of purchase strings by user, key, timestamp and id.
 */
package com.dallevel.rest;

import java.util.List;

import retrofit.http.GET;
import retrofit.http.Query;

public interface PurchaseService {

	@GET("/purchases")
	List<String> doGet(
			@Query("user") String user,
			@Query("key") String key,
			@Query("ts") String timestamp,
			@Query("id") String tag);
}
