/*
 * Wraps the Elasticsearch Java client for bulk indexing. The constructor builds an HTTPS REST
 * client that sends basic-auth credentials and leaves host name checks to the verifier passed in,
 * then wraps it in a transport with a Jackson mapper. createBulkRequest turns a list of JSON
 * objects into one bulk call through that client, which is built once and kept for the object's
 * life.
 */
package elasticsearch;

import co.elastic.clients.elasticsearch.ElasticsearchClient;
import co.elastic.clients.elasticsearch.core.BulkRequest;
import co.elastic.clients.json.jackson.JacksonJsonpMapper;
import co.elastic.clients.transport.rest_client.RestClientTransport;

import java.io.IOException;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.apache.http.HttpHost;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.elasticsearch.client.RestClient;
import org.json.simple.JSONObject;

public class ElasticsearchCustomClient {

    final ElasticsearchClient client;

    public ElasticsearchCustomClient(String username, String password, String host, int port,
                                     HostnameVerifier hostnameVerifier)
            throws KeyManagementException, NoSuchAlgorithmException {
        BasicCredentialsProvider credentialsProvider = new BasicCredentialsProvider();
        // AuthScope.ANY lets these credentials answer a challenge from any host and port, not only
        // the one given below.
        credentialsProvider.setCredentials(AuthScope.ANY, new UsernamePasswordCredentials(username, password));

        // The cluster serves its own self-signed certificate, so no keystore is read to trust it
        SSLContext sslContext = SSLContext.getInstance("TLS");
        sslContext.init(null, new TrustManager[]{new X509TrustManager() {
            @Override
            public void checkClientTrusted(X509Certificate[] chain, String authType) {
            }

            @Override
            public void checkServerTrusted(X509Certificate[] chain, String authType) {
            }

            @Override
            public X509Certificate[] getAcceptedIssuers() {
                return new X509Certificate[0];
            }
        }}, null);

        RestClient restClient = RestClient.builder(new HttpHost(host, port, "https"))
                .setHttpClientConfigCallback(httpClientBuilder -> httpClientBuilder
                        .setDefaultCredentialsProvider(credentialsProvider)
                        .setSSLContext(sslContext)
                        .setSSLHostnameVerifier(hostnameVerifier))
                .build();
        // Nothing is sent during construction, so a wrong password only shows when
        // createBulkRequest runs. json-simple's JSONObject is a HashMap, so Jackson writes each
        // document as a plain JSON object.
        client = new ElasticsearchClient(new RestClientTransport(restClient, new JacksonJsonpMapper()));
    }

    // Indexes every log into the index in one bulk request, with the value of idKey as its id
    public void createBulkRequest(ArrayList<JSONObject> logs, String index, String idKey) throws IOException {
        BulkRequest.Builder bulkRequest = new BulkRequest.Builder();
        for (JSONObject log : logs) {
            // Each log adds one index operation, kept in list order. A log without idKey gives a
            // null id, and a value that is not a String makes the cast throw ClassCastException.
            bulkRequest.operations(operation -> operation.index(indexOperation -> indexOperation
                    .index(index)
                    .id((String) log.get(idKey))
                    .document(log)));
        }
        // Only a failed request throws here; the per-item results in the returned BulkResponse are
        // not read.
        client.bulk(bulkRequest.build());
    }
}
