/*
 * Collects metrics from an HTTP API described by the inherited config map and publishes each
 * returned row through the ResultPublisher. run checks the config type; for 'api' it calls
 * getApiMetrics, which builds the URL and request options from config keys and calls
 * ApiUtility.callApi. When the call succeeds and resultType is 'prometheus', the response body
 * goes to parsePrometheusResults, which turns each result row into a map of its labels plus key,
 * type, timestamp and value. Failures are logged rather than thrown, so a failed run publishes
 * nothing.
 */
package com.ixdavex.agent.stats

import com.ixdavex.agent.ResultPublisher
import com.ixdavex.agent.utils.ApiUtility

import groovy.json.JsonSlurper
import groovy.util.logging.Slf4j

@Slf4j
class MetricStats extends StatCollector {
	/**
	 * Only the publisher and type code are set here; run also reads objectId and config, which the
	 * caller has to set before running.
	 */
	MetricStats (ResultPublisher resultPublisher, String typeCode) {
		this.resultPublisher = resultPublisher
		this.typeCode = typeCode
	}

	void run() {
		log.debug("collecting metric stats for: ${objectId}")
		try {
			if(config.get('type') == 'api') {
				Collection apiResults = getApiMetrics(config)
				if(apiResults) {
					log.info("api results: ${apiResults}")
					for(Map row: apiResults) {
						// The published typeCode is always 'cluster', whatever this collector's
						// own typeCode holds.
						LinkedHashMap results = [typeCode:'cluster', objectId:objectId, values:row]
						resultPublisher.appendResult(results)
					}
				}
			} else if(config.get('type') == 'command') {

			}
		} catch (Exception e) {
			// Catching everything keeps a failed fetch or parse from escaping run, so the
			// collector can be run again.
			log.error("error fetching metric stats for: ${objectId} ${e}",e)
		}
	}

	private Collection<Map> getApiMetrics(Map apiConfig) {
		Collection rtn = []
		String apiUrl = apiConfig.get('apiHost')
		if(!apiUrl.startsWith('http')) {
			apiUrl = "http://" + apiUrl
		}
		if(apiConfig.get('apiPort')) {
			apiUrl = apiUrl + ":" + apiConfig.get('apiPort')
		}
		// Only options that are set and non-empty are added, so callApi never receives empty keys.
		LinkedHashMap apiOpts = [:]
		if(apiConfig.get('apiBody')) {
			apiOpts.body = apiConfig.get('apiBody')
		}
		if(apiConfig.get('apiHeaders')) {
			apiOpts.headers = apiConfig.get('apiHeaders')
		}
		if(apiConfig.get('apiCookies')) {
			apiOpts.cookies = apiConfig.get('apiCookies')
		}
		if(apiConfig.get('apiToken')) {
			apiOpts.apiToken = apiConfig.get('apiToken')
		}
		if(apiConfig.get('apiQuery')) {
			apiOpts.query = apiConfig.get('apiQuery')
		}
		// The method defaults to GET when it is missing or empty.
		String apiMethod = apiConfig.get('method') ?: 'GET'
		String apiPath = apiConfig.get('apiPath')
		String apiUsername = apiConfig.get('username')
		String apiPassword = apiConfig.get('password')
		Map apiResults = ApiUtility.callApi(apiUrl, apiPath, apiUsername, apiPassword, apiOpts, apiMethod)
		this.println("apiResults: ${apiResults}")
		// Anything other than a success flag of exactly true, or any resultType other than
		// 'prometheus', returns the empty list.
		if(apiResults.get('success') == true) {
			String apiData = apiResults.get('data')
			if(apiConfig.get('resultType') == 'prometheus') {
				rtn = parsePrometheusResults(apiData)
			}
		}
		return rtn
	}

	private Collection<Map> getCommandMetrics() {
		return null
	}

	private Collection<Map> parsePrometheusResults(String metricData) {
		Collection rtn = []
		try {
			if(metricData) {
				// The parser expects a Prometheus query body such as {data:{result:[{metric:{...},
				// value:[ts, "v"]}]}}. If parsing fails partway, the rows built so far are still
				// returned.
				Map metricMap = new JsonSlurper().parseText(metricData)
				if(metricMap.get('data')) {
					Map metricDataMap = metricMap.get('data')
					if(metricDataMap.get('result')) {
						Collection metricRows = metricDataMap.get('result')
						for(Map row: metricRows) {
							// Rows that have no metric label map are skipped.
							if(row.get('metric')) {
								Map rowMetric = row.get('metric')
								String metricType = rowMetric['__name__']
								// Label values are gathered in a fixed order: namespace, endpoint,
								// job, pod, container, service, node. Absent labels are skipped.
								Collection metricKeys = []
								if(rowMetric.get('namespace')) {
									metricKeys << rowMetric.get('namespace')
								}
								if(rowMetric.get('endpoint')) {
									metricKeys << rowMetric.get('endpoint')
								}
								if(rowMetric.get('job')) {
									metricKeys << rowMetric.get('job')
								}
								if(rowMetric.get('pod')) {
									metricKeys << rowMetric.get('pod')
								}
								if(rowMetric.get('container')) {
									metricKeys << rowMetric.get('container')
								}
								if(rowMetric.get('service')) {
									metricKeys << rowMetric.get('service')
								}
								if(rowMetric.get('node')) {
									metricKeys << rowMetric.get('node')
								}
								// The map addition builds a new map; if a label has the same name
								// as one of the added keys, the added value wins.
								Map addItem = rowMetric + [metricKey:metricKeys.join('.'), metricType:metricType, metricUnits:'']
								// For example, value [12.7, "3"] gives ts 12700, because the
								// seconds are multiplied before the long cast, and metricValue
								// stays the string "3".
								Collection rowValue = row.get('value')
								if(rowValue?.size() > 0) {
									// timestamp in seconds, stored as milliseconds
									addItem.ts = (long)(rowValue[0] * 1000l)
								}
								if(rowValue?.size() > 1) {
									addItem.metricValue = rowValue[1]
								}
								rtn << addItem
							}
						}
					}
				}
			}
		} catch (Exception e) {
			log.error("error parsing prometheus results: ${e}")
		}
		return rtn
	}

	private Collection parseJsonResults(String apiData) {
		return null
	}
}
