/*
 * Makes one HTTP call for a collector and returns [success, data, statusCode, error]: success is
 * true for a 2xx answer and data holds the response body as text. opts may carry query (a map of
 * parameters or a query string), headers and cookies (maps), apiToken (sent as a bearer token)
 * and body (text, or a map/list sent as JSON). A username adds basic authentication.
 */
package com.ixdavex.agent.utils

import groovy.json.JsonOutput
import groovy.util.logging.Slf4j
import org.apache.http.client.methods.CloseableHttpResponse
import org.apache.http.client.methods.RequestBuilder
import org.apache.http.client.utils.URIBuilder
import org.apache.http.entity.ContentType
import org.apache.http.entity.StringEntity
import org.apache.http.impl.client.CloseableHttpClient
import org.apache.http.impl.client.HttpClients
import org.apache.http.util.EntityUtils

@Slf4j
class ApiUtility {

	static Map callApi(String url, String path, String username, String password, Map opts = [:], String method = 'GET') {
		Map rtn = [success: false, data: null, statusCode: null, error: null]
		CloseableHttpClient client = HttpClients.createDefault()
		try {
			URIBuilder uriBuilder = new URIBuilder(url)
			if(path) {
				uriBuilder.setPath(path.startsWith('/') ? path : '/' + path)
			}
			if(opts?.query instanceof Map) {
				(opts.query as Map).each { k, v -> uriBuilder.addParameter(k.toString(), v?.toString()) }
			} else if(opts?.query) {
				uriBuilder.setCustomQuery(opts.query.toString())
			}
			RequestBuilder requestBuilder = RequestBuilder.create(method.toUpperCase()).setUri(uriBuilder.build())
			(opts?.headers as Map)?.each { k, v -> requestBuilder.addHeader(k.toString(), v?.toString()) }
			if(opts?.cookies) {
				requestBuilder.addHeader('Cookie', (opts.cookies as Map).collect { k, v -> "${k}=${v}" }.join('; '))
			}
			if(opts?.apiToken) {
				requestBuilder.addHeader('Authorization', "Bearer ${opts.apiToken}".toString())
			} else if(username) {
				requestBuilder.addHeader('Authorization', 'Basic ' + "${username}:${password ?: ''}".toString().bytes.encodeBase64().toString())
			}
			if(opts?.body != null) {
				boolean isText = opts.body instanceof CharSequence
				requestBuilder.setEntity(new StringEntity(isText ? opts.body.toString() : JsonOutput.toJson(opts.body),
					isText ? ContentType.create('text/plain', 'UTF-8') : ContentType.APPLICATION_JSON))
			}
			CloseableHttpResponse response = client.execute(requestBuilder.build())
			try {
				rtn.statusCode = response.getStatusLine().getStatusCode()
				rtn.data = response.getEntity() ? EntityUtils.toString(response.getEntity(), 'UTF-8') : null
				rtn.success = rtn.statusCode >= 200 && rtn.statusCode < 300
			} finally {
				response.close()
			}
		} catch(Exception e) {
			log.error("Error calling api ${url} ${path}: ${e}", e)
			rtn.error = e.message
		} finally {
			client.close()
		}
		return rtn
	}
}
