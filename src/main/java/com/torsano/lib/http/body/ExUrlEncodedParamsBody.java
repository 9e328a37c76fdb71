/*
 * Form-encodes key-value pairs into one string, then sends that string's bytes as a form body
 * labelled with the charset.
 */
package com.torsano.lib.http.body;

import com.torsano.lib.http.entry.ExRequest;
import com.torsano.lib.http.tool.ExHttpUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.List;

/**
 * 描述：url编码的键值对 k=v&k2=v2, 空键或null值跳过
 */
public class ExUrlEncodedParamsBody extends ExStringBody {

    public ExUrlEncodedParamsBody(List<ExRequest.KeyValue> params, String charset) throws UnsupportedEncodingException {
        super(encode(params, charset).getBytes(charset), "application/x-www-form-urlencoded; charset=" + charset);
    }

    private static String encode(List<ExRequest.KeyValue> params, String charset) throws UnsupportedEncodingException {
        StringBuilder builder = new StringBuilder();
        for (ExRequest.KeyValue item : params) {
            String value = item.getValueStr();
            // The '&' is added only before a kept pair, so skipped pairs leave no empty segments
            // or doubled separators.
            if (!ExHttpUtils.isEmpty(item.key) && value != null) {
                if (builder.length() > 0) {
                    builder.append('&');
                }
                // URLEncoder turns spaces into '+', so the pairs (a, "1 2") and ("", x) yield
                // a=1+2.
                builder.append(URLEncoder.encode(item.key, charset))
                        .append('=')
                        .append(URLEncoder.encode(value, charset));
            }
        }
        return builder.toString();
    }
}
