// Stand-in for okhttputils' PostStringBuilder (com.zhy.http.okhttp.builder), which is not served: a POST
// whose body is the given text.
package com.zhy.http.okhttp.builder;

import com.zhy.http.okhttp.request.RequestCall;

import java.util.Map;

import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;

public class PostStringBuilder extends OkHttpRequestBuilder<PostStringBuilder> {
    private String content;
    private MediaType mediaType = MediaType.parse("text/plain;charset=utf-8");

    public PostStringBuilder content(String content) {
        this.content = content;
        return this;
    }

    public PostStringBuilder mediaType(MediaType mediaType) {
        this.mediaType = mediaType;
        return this;
    }

    @Override
    public RequestCall build() {
        // A null content posts an empty body in this stub, unlike okhttputils, which throws
        // IllegalArgumentException.
        Request.Builder r = new Request.Builder().url(url)
                .post(RequestBody.create(mediaType, content == null ? "" : content));
        for (Map.Entry<String, String> h : headers.entrySet()) {
            r.addHeader(h.getKey(), h.getValue());
        }
        return new RequestCall(r.build());
    }
}
