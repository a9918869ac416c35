/*
 * Collects the host's installed package inventory and posts it as JSON to the agent API. runAction
 * checks for rpm and dpkg-query with `which`, runs whichever tools are present through
 * ProcessUtility, splits each comma-separated output line into a map, and merges both results into
 * one list. submitPackageList adds the API key and OS and host details as query parameters, then
 * sends the body through prepareRequest. prepareRequest returns a client and request pair built on
 * a single-connection manager, a custom TLS socket factory and a lenient response parser. Any
 * failure reaches runAction, which returns success false with the error text instead of throwing.
 */
package com.ixdavex.agent.action

import com.ixdavex.agent.Agent
import com.ixdavex.agent.ConfigHolder
import com.ixdavex.agent.ProcessUtility

import groovy.json.JsonOutput
import groovy.util.logging.Slf4j

import java.lang.reflect.InvocationTargetException

import javax.net.ssl.SSLContext
import javax.net.ssl.SSLSocket

import org.apache.commons.beanutils.PropertyUtils
import org.apache.http.Header
import org.apache.http.HttpHost
import org.apache.http.HttpResponse
import org.apache.http.ParseException
import org.apache.http.client.HttpClient
import org.apache.http.client.config.RequestConfig
import org.apache.http.client.methods.HttpDelete
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase
import org.apache.http.client.methods.HttpGet
import org.apache.http.client.methods.HttpHead
import org.apache.http.client.methods.HttpPost
import org.apache.http.client.methods.HttpPut
import org.apache.http.client.utils.URIBuilder
import org.apache.http.config.MessageConstraints
import org.apache.http.config.Registry
import org.apache.http.config.RegistryBuilder
import org.apache.http.conn.ConnectTimeoutException
import org.apache.http.conn.HttpConnectionFactory
import org.apache.http.conn.socket.PlainConnectionSocketFactory
import org.apache.http.conn.ssl.SSLConnectionSocketFactory
import org.apache.http.entity.StringEntity
import org.apache.http.impl.DefaultHttpResponseFactory
import org.apache.http.impl.client.HttpClientBuilder
import org.apache.http.impl.client.HttpClients
import org.apache.http.impl.conn.BasicHttpClientConnectionManager
import org.apache.http.impl.conn.DefaultHttpResponseParser
import org.apache.http.impl.conn.DefaultHttpResponseParserFactory
import org.apache.http.impl.conn.ManagedHttpClientConnectionFactory
import org.apache.http.impl.io.DefaultHttpRequestWriterFactory
import org.apache.http.io.HttpMessageParser
import org.apache.http.io.HttpMessageParserFactory
import org.apache.http.io.HttpMessageWriterFactory
import org.apache.http.io.SessionInputBuffer
import org.apache.http.message.BasicHeader
import org.apache.http.message.BasicLineParser
import org.apache.http.message.LineParser
import org.apache.http.protocol.HttpContext
import org.apache.http.util.CharArrayBuffer

@Slf4j
class ListPackagesAction extends Action {

    /**
     * Both listing commands pass this to ProcessUtility.execute as their timeout argument.
     */
    static maxTimeout = 6000000L
    Long serverId

    ListPackagesAction(Map actionJson) {
        super(actionJson)
        this.serverId = actionJson.serverId
    }

    @Override
    Map runAction() {
        def rtn = [success: true]
        Boolean resultAvailable = false
        try {
            def isRPMBasedCommand = 'which rpm'.execute()
            // waitFor must come before exitValue, because exitValue throws
            // IllegalThreadStateException while the process is still running; `which` exits 0 only
            // when the tool is on the PATH.
            isRPMBasedCommand.waitFor()
            Boolean isRpm = (isRPMBasedCommand.exitValue() == 0)

            def isDebianBasedCommand = 'which dpkg-query'.execute()
            isDebianBasedCommand.waitFor()
            // The two checks are independent, so a host that has both tools reports rpm and deb
            // entries in the same list.
            Boolean isDebian = (isDebianBasedCommand.exitValue() == 0)
            def command
            List packageList = []
            if (isRpm) {
                // Each package becomes one line of six comma-separated fields: full name, name,
                // version, release, arch and vendor. The doubled backslash leaves a literal \n for
                // rpm to expand into a newline.
                command = 'rpm -qa --qf \'%{NAME}-%{VERSION}-%{RELEASE}.%{ARCH},%{NAME},%{VERSION},%{RELEASE},%{ARCH},%{VENDOR}\\n\''
                def processResults = ProcessUtility.execute(command, [], null, maxTimeout)
                processResults.output.eachLine { line ->
                    def lineArgs = line.tokenize(',')
                    packageList << [
                            fullName : lineArgs[0],
                            name     : lineArgs[1], version: lineArgs[2], release: lineArgs[3],
                            arch     : lineArgs[4],
                            publisher: lineArgs[5],
                            type     : 'rpm'
                    ]
                }
            }
            if (isDebian) {
                // The dpkg format has five fields and no release, so the indexes below differ from
                // the rpm branch. A Maintainer value containing a comma is cut at that comma.
                command = 'dpkg-query -W -f=\'${binary:Package},${Package},${Version},${Architecture},${Maintainer}\\n\''
                def processResults = ProcessUtility.execute(command, [], null, maxTimeout)
                processResults.output.eachLine { line ->
                    def lineArgs = line.tokenize(',')
                    packageList << [
                            fullName : lineArgs[0],
                            name     : lineArgs[1], version: lineArgs[2],
                            arch     : lineArgs[3],
                            publisher: lineArgs[4],
                            type     : 'deb'
                    ]
                }
            }
            // If neither tool is found, the list is empty and is still submitted.
            def packages = [packages: packageList]
            // submitPackageList rethrows on any error, so a failed upload lands in the catch
            // below.
            submitPackageList(packages)
            return rtn
        } catch (Exception e) {
            rtn.success = false
            e.printStackTrace()
            rtn.data = [error: "error executing listPackagesAction: ${e}"]
        }
        return rtn
    }

    void submitPackageList(Map packages) {
        HttpClient client = null
        try {
            // Adding a trailing slash makes the concatenation below produce exactly one slash
            // before api/agent/packages.
            def apiUrl = getAgentUrl()
            if (!apiUrl.endsWith('/')) {
                apiUrl += '/'
            }
            def submitPackageOpts =[
                    verb            : 'POST',
                    queryParams     : [apiKey: ConfigHolder.config?.agent?.apiKey, osName: System.getProperty("os.name"), osVersion:System.getProperty("os.version"), hostName: ConfigHolder.getHostName(), agentVersion: Agent.getVersion()],
                    headers         : ['User-Agent':'Morpheus-Agent/1.0'],
                    path            : '/api/agent/packages',
                    uri             : "${apiUrl}api/agent/packages".toString(),
                    body            : JsonOutput.toJson(packages)
            ]
            HttpPost request
            (client, request) = prepareRequest(submitPackageOpts)
            HttpResponse response = client.execute(request)
            // Only status 200 counts as success, so any other code, including other 2xx codes,
            // throws. A 200 body is read to the end.
            if (response.statusLine.statusCode == 200) {
                def responseString = response.getEntity().content.text
            } else {
                throw new Exception("Error Submitting Packages List: ${response.statusLine.statusCode}")
            }
        } catch (Exception e) {
            log.error("Exception Error Submitting Installed Packages ${e}", e)
            throw e
        } finally {
            // Null-safe because prepareRequest can throw before the client is assigned. Closing
            // the built client also shuts down its connection manager.
            client?.close()
        }
    }

    static String getAgentUrl() {
        // A null or empty configured url falls back to the default below.
        String url = Agent.getConfig().url as String
        if (!url) {
            url = 'https://api.agent-host.example'
        }
        return url
    }

    static prepareRequest(opts) {

        // opts.uri must already be an absolute URI; URIBuilder encodes each query parameter and
        // appends it.
        URIBuilder uriBuilder = new URIBuilder(opts.uri)
        if (opts.queryParams) {
            opts.queryParams?.each { k, v -> uriBuilder.addParameter(k, v) }
        }
        // setup the request
        def request
        // Any verb other than these five, including null, throws before a client is built.
        switch (opts.verb) {
            case "GET":
                request = new HttpGet(uriBuilder.build())
                break
            case "POST":
                request = new HttpPost(uriBuilder.build())
                break
            case "PUT":
                request = new HttpPut(uriBuilder.build())
                break
            case "DELETE":
                request = new HttpDelete(uriBuilder.build())
                break
            case "HEAD":
                request = new HttpHead(uriBuilder.build())
                break
            default:
                throw new Exception("verb was not specified")
        }
        if(!opts.headers) {
            opts.headers = [:]
        }
        opts.headers?.each { entry ->
            if (entry.key != "Content-Length") {
                request.addHeader(entry.key, entry.value.toString())
            }
        }
        if(opts.body) {
            // A body works only with POST or PUT; with GET, DELETE or HEAD this cast fails at
            // runtime.
            HttpEntityEnclosingRequestBase postRequest = request
            postRequest.setEntity(new StringEntity(opts.body))
        }

        HttpClientBuilder clientBuilder = HttpClients.custom()

        SSLContext sslcontext = SSLContext.getDefault()

        // This anonymous subclass changes each TLS socket before connecting. It enables the listed
        // protocols and tries to set a host property through reflection; reflection failures are
        // ignored and the connection goes ahead.
        SSLConnectionSocketFactory sslConnectionFactory = new SSLConnectionSocketFactory(sslcontext) {
            @Override
            public Socket connectSocket(int connectTimeout, Socket socket, HttpHost host, InetSocketAddress remoteAddress, InetSocketAddress localAddress, HttpContext context) throws IOException, ConnectTimeoutException {
                if (socket instanceof SSLSocket) {
                    try {
                        socket.setEnabledProtocols(['SSLv3', 'TLSv1', 'TLSv1.1', 'TLSv1.2'] as String[])
                        log.debug("hostname: ${host?.getHostName()}")
                        PropertyUtils.setProperty(socket, "host", host.getHostName())
                    } catch (NoSuchMethodException ex) {
                    } catch (IllegalAccessException ex) {
                    } catch (InvocationTargetException ex) {
                    } catch (Exception ex){
                        log.error("We have an unhandled exception when attempting to connect to ${host} ignoring SSL errors", ex)
                    }
                }
                // A fixed 30000 ms is passed here in place of the connectTimeout argument,
                // matching the RequestConfig below.
                return super.connectSocket(30000, socket, host, remoteAddress, localAddress, context)
            }
        }
        //invalid content hack
        HttpMessageParserFactory responseParserFactory = new DefaultHttpResponseParserFactory() {
            HttpMessageParser<HttpResponse> create(SessionInputBuffer ibuffer, MessageConstraints constraints) {
                LineParser lineParser = new BasicLineParser(){
                    Header parseHeader(final CharArrayBuffer buffer) {
                        try {
                            return super.parseHeader(buffer)
                        } catch (ParseException ex) {
                            return new BasicHeader(buffer.toString(), null)
                        }
                    }
                }
                return new DefaultHttpResponseParser(ibuffer, lineParser, DefaultHttpResponseFactory.INSTANCE, constraints ?: MessageConstraints.DEFAULT) {
                    @Override
                    protected boolean reject(final CharArrayBuffer line, int count) {
                        // tolerate up to 100 garbage lines before the status line
                        if (count > 100) {
                            return true
                        }
                        return false
                    }
                }
            }
        }

        // Once a connection manager is set, HttpClientBuilder no longer uses this factory;
        // connections go through the registry below.
        clientBuilder.setSSLSocketFactory(sslConnectionFactory)

        // Scheme names are matched to socket factories, so https URIs get the custom TLS factory
        // and http URIs use plain sockets.
        Registry registry = RegistryBuilder.create()
                .register("https", sslConnectionFactory)
                .register("http", PlainConnectionSocketFactory.INSTANCE)
                .build()
        HttpMessageWriterFactory requestWriterFactory = new DefaultHttpRequestWriterFactory()
        // The lenient response parser applies to every connection by being built into the
        // connection factory.
        HttpConnectionFactory connFactory = new ManagedHttpClientConnectionFactory(requestWriterFactory, responseParserFactory)

        // BasicHttpClientConnectionManager keeps one connection, so the client serves one request
        // at a time; each prepareRequest call builds a fresh client.
        BasicHttpClientConnectionManager connectionManager = new BasicHttpClientConnectionManager(registry, connFactory)
        clientBuilder.setConnectionManager(connectionManager)

        // Both timeouts are in milliseconds: 30 seconds to connect and 20 seconds of read
        // inactivity.
        RequestConfig config = RequestConfig.custom()
                .setConnectTimeout(30000)
                .setSocketTimeout(20000)
                .build()
        clientBuilder.setDefaultRequestConfig(config)
        HttpClient client = clientBuilder.build()
        // The caller owns the returned client and must close it, as submitPackageList does in its
        // finally block.
        return [client, request]
    }

}
