package com.bd.android.shared.cloudcom;

import okhttp3.ResponseBody;

import p8.u_2;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.POST;
import retrofit2.http.Url;

public interface IFileUploadService {
    @POST
     Call<ResponseBody> uploadFile(@Url String url, @Body u_2 request);
}
