package net.dordador.android.me;

import android.content.ContentValues;
import android.net.Uri;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Map;

public class RequestHttpURLConnection {
    /**
     * Returns "|" followed by the body on HTTP 200, "error1(<code>)" on any other status, and
     * "error2" on a URL or I/O failure. Callers tell success by the leading '|'.
     */
    public String request(String _url, ContentValues _params) {

        URL url = null;
        StringBuffer sbParams = new StringBuffer();

        /**
         * 1. StringBuffer에 파라미터 연결
         * */
        // 보낼 데이터가 없으면 파라미터를 비운다.
        if (_params == null)
            sbParams.append("");


            // 파라미터가 2개 이상이면 파라미터 연결에 &가 필요하므로 스위칭할 변수 생성.
        else {
            boolean isAnd = false;
            // 파라미터 키와 값.
            String key;
            String value;

            // Keys and values are URL-encoded as UTF-8. A null value throws
            // NullPointerException, which the catches below do not handle.
            for (Map.Entry<String, Object> parameter : _params.valueSet()) {
                key = Uri.encode(parameter.getKey());
                value = Uri.encode(parameter.getValue().toString());

                // 파라미터가 두개 이상일때, 파라미터 사이에 &를 붙인다.
                if (isAnd)
                    sbParams.append("&");

                // For example, {a=1, b=2} gives "a=1&b=2", in ContentValues iteration order.
                sbParams.append(key).append("=").append(value);

                // 파라미터가 2개 이상이면 isAnd를 true로 바꾸고 다음 루프부터 &를 붙인다.
                if (!isAnd)
                    if (_params.size() >= 2)
                        isAnd = true;
            }
        }

        /**
         * 2. HttpURLConnection을 통해 web의 데이터를 가져온다.
         * */
        HttpURLConnection conn = null;
        try {
            url = new URL(_url);

            // URL 설정하고 접속하기
            conn = (HttpURLConnection) url.openConnection();       // URL 설정

            // [2-1]. urlConn 설정.
            conn.setReadTimeout(10000);                         // 10초 동안 기다린 후 응답을 받을 수 없으면 종료
            conn.setConnectTimeout(15000);                       // 15초 동안 기다린 후 서버에 연결되지 않으면 종료
            conn.setRequestMethod("GET");                        // 요청방식을 GET으로 설정

            // Writing to the output stream makes HttpURLConnection send the request as POST, so
            // the parameters go in the body, not the URL.
            conn.setDoOutput(true);
            conn.setRequestProperty("Accept-Charset", "utf-8");


            PrintWriter writer = new PrintWriter(new OutputStreamWriter(conn.getOutputStream()));
            writer.write(sbParams.toString());
            writer.flush();
            writer.close();


            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK)
                return "error1("+conn.getResponseCode()+")";
            else {
                // Buffer 생성. Line 단위.
                BufferedReader in = new BufferedReader(
                        new InputStreamReader(conn.getInputStream(), "UTF-8"));

                String line;
                String page = "";

                // 버퍼로 들어오는 html문서를 라인단위로 읽어나갔기 때문에
                // 라인을 합쳐줌으로써 완성된 하나의 문서가 만들어진다.
                while ((line = in.readLine()) != null) {
                    // readLine() strips line terminators, so the lines are joined with no newlines
                    // between them.
                    page += line;
                }

                // 결과값 반환.
                return "|"+page;
            }
        } catch (MalformedURLException e) {
            e.printStackTrace();
            return "error2";
        } catch (IOException e) {
            e.printStackTrace();
            return "error2";
        } finally {
            // Runs on every return path, including the error returns.
            if (conn != null)
                conn.disconnect();
        }
    }
}
