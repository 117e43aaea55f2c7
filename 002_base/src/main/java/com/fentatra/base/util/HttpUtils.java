/*
 * Builds Apache HttpClient instances set up for an optional proxy, optional registry credentials
 * and an optional relaxed TLS mode, and uses them to download or upload whole byte arrays with
 * bounded retries. Each attempt in the transfer methods creates and closes its own client through
 * createHttpClient, and applies the same proxy to the request through createRequestConfigBuilder.
 * Request and response bodies pass through ProgressEntityWrapper, which wraps the stream being
 * read or written in a counting stream that reports the byte count to a ProgressBar. Downloads are
 * checked against a hex MD5 ETag when one is present, and a failed attempt waits 2, 4, 8 ...
 * seconds before the next one, up to seven attempts.
 */
package com.fentatra.base.util;

import com.fentatra.base.exception.FentatraBugException;
import com.fentatra.base.exception.FentatraException;
import com.fentatra.base.types.Proxy;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.Arrays;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.compress.utils.CountingInputStream;
import org.apache.commons.compress.utils.CountingOutputStream;
import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.NTCredentials;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.conn.ssl.NoopHostnameVerifier;
import org.apache.http.entity.HttpEntityWrapper;
import org.apache.http.entity.InputStreamEntity;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.client.ProxyAuthenticationStrategy;
import org.apache.http.impl.client.SystemDefaultCredentialsProvider;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HttpUtils {

   /**
    * Only static methods are offered, so no instances are created.
    */
   private HttpUtils() {
   }

   private static final Logger logger = LoggerFactory.getLogger(HttpUtils.class);

   /**
    * Same as the five-argument form with no registry credentials, so no default credentials
    * provider is set unless a proxy user is given.
    */
   public static CloseableHttpClient createHttpClient(final Proxy proxy, final boolean unsafe, final boolean retry) {
      return createHttpClient(proxy, unsafe, retry, null, null);
   }

   /**
    * Registry credentials apply only when dockerUsername is non-null, and they are offered for
    * AuthScope.ANY, that is to whichever host sends a challenge; dockerPassword is passed as it
    * is, even if null.
    */
   public static CloseableHttpClient createHttpClient(final Proxy proxy, final boolean unsafe, final boolean retry, final String dockerUsername, final String dockerPassword) {
      final HttpClientBuilder httpClientBuilder = HttpClientBuilder.create();

      if (dockerUsername != null) {
         final BasicCredentialsProvider credentialsProvider = new BasicCredentialsProvider();
         credentialsProvider.setCredentials(AuthScope.ANY, new UsernamePasswordCredentials(dockerUsername, dockerPassword));
         httpClientBuilder.setDefaultCredentialsProvider(credentialsProvider);
      }

      // With retry false, HttpClient does not re-send requests on I/O errors by itself; the PUT
      // methods use this and run their own retry loop, so a request is not repeated within one
      // attempt.
      if (!retry) {
         httpClientBuilder.disableAutomaticRetries();
      }

      // When unsafe is set, hostname verification uses a verifier that accepts any name, and the
      // SSL context gets a trust manager whose check methods do nothing.
      if (unsafe) {
         httpClientBuilder.setSSLHostnameVerifier(NoopHostnameVerifier.INSTANCE);
         TrustManager[] trustAll = new TrustManager[] { new X509TrustManager() {

            public void checkClientTrusted(final X509Certificate[] certs, final String authType) {
            }

            public void checkServerTrusted(final X509Certificate[] certs, final String authType) {
            }

            public X509Certificate[] getAcceptedIssuers() {
               return null;
            }

         } };
         try {
            SSLContext sslcontext = SSLContext.getInstance("SSL");
            sslcontext.init(null, trustAll, new java.security.SecureRandom());
            httpClientBuilder.setSSLContext(sslcontext);
         } catch (final NoSuchAlgorithmException | KeyManagementException e) {
            // Both checked exceptions can only come from the fixed protocol name and trust manager
            // here, not from caller input, so they are reported as an internal bug.
            throw new FentatraBugException("Invalid security config", e);
         }
      }

      if (proxy != null) {
         // proxy.getProtocol() becomes the scheme used to reach the proxy itself, for example http
         // or https.
         httpClientBuilder.setProxy(new HttpHost(proxy.getHost(), proxy.getPort(), proxy.getProtocol()));
         if (proxy.getUser() != null) {
            // SystemDefaultCredentialsProvider answers any scope not set here from the JVM's
            // system-wide authenticator.
            final CredentialsProvider credentialsProvider = new SystemDefaultCredentialsProvider();
            credentialsProvider.setCredentials(new AuthScope(proxy.getHost(), proxy.getPort()), new UsernamePasswordCredentials(proxy.getUser(), proxy.getPassword()));
            // On Windows an extra NTLM entry is added for the same host and port, with workstation
            // and domain read from the COMPUTERNAME and USERDOMAIN environment variables; if
            // either variable is unset, getenv gives null for it.
            if (ShellUtils.runningOnWindows()) {
               credentialsProvider.setCredentials(new AuthScope(proxy.getHost(), proxy.getPort(), AuthScope.ANY_REALM, "NTLM"), new NTCredentials(proxy.getUser(), proxy.getPassword(), System.getenv("COMPUTERNAME"), System.getenv("USERDOMAIN")));
            }
            // The builder keeps a single default credentials provider, so when a proxy user is set
            // this provider takes the place of the registry provider set above.
            httpClientBuilder.setProxyAuthenticationStrategy(new ProxyAuthenticationStrategy()).setDefaultCredentialsProvider(credentialsProvider);
         }
      } else {
         // Without an explicit proxy, the client reads standard JVM properties such as
         // http.proxyHost and https.proxyHost instead.
         httpClientBuilder.useSystemProperties();
      }

      return httpClientBuilder.build();
   }

   /**
    * Returns a builder rather than a finished config so callers can add further settings; the
    * proxy set here matches the one given to the client.
    */
   public static RequestConfig.Builder createRequestConfigBuilder(final Proxy proxy) {
      final RequestConfig.Builder requestConfigBuilder = RequestConfig.custom();
      if (proxy != null) {
         requestConfigBuilder.setProxy(new HttpHost(proxy.getHost(), proxy.getPort(), proxy.getProtocol()));
      }
      return requestConfigBuilder;
   }

   public static byte[] downloadWithProgress(final String url, final Proxy proxy, final boolean unsafe) {
      // i is incremented inside the condition, so the body runs with i = 1..7, which gives seven
      // attempts, with waits of 1 << i seconds (2, 4, 8, 16, 32, 64 s) between them.
      for (int i = 0; i++ < 7;) {
         try (final CloseableHttpClient httpClient = createHttpClient(proxy, unsafe, true)) {
            final HttpGet download = new HttpGet(url);
            download.setConfig(createRequestConfigBuilder(proxy).build());
            final HttpResponse httpResponse = httpClient.execute(download);
            if (httpResponse.getStatusLine().getStatusCode() != 200) {
               // A non-200 status is retried without reading the body; on the seventh attempt this
               // still sleeps 128 s before the loop ends and the method throws.
               ThreadUtils.sleep(1000 * (1 << i));
            } else {
               final String eTag = httpResponse.containsHeader("ETag") ? httpResponse.getFirstHeader("ETag").getValue() : null;
               // Reading through this wrapper updates a ProgressBar sized from the entity's
               // content length; with no jobId given, the bar is cleared when the stream is
               // closed.
               final ProgressEntityWrapper entity = new ProgressEntityWrapper(httpResponse.getEntity());
               final byte[] bytes = IOUtils.copyToByteArray(entity.getContent());
               if (eTag == null || eTag.contains("-")) {
                  // ETag is missing or not a plain MD5 hash - skip checksum verification
                  return bytes;
               }
               // Surrounding quotes are removed and the remaining 32 hex characters become the
               // 16-byte MD5 that is compared with the digest computed over the downloaded bytes.
               final byte[] md5Expected = ByteArrayUtils.fromHex(eTag.replace("\"", ""));
               final byte[] md5Actual = DigestUtils.getMd5Digest().digest(bytes);
               if (Arrays.equals(md5Expected, md5Actual)) {
                  return bytes;
               }
               // A mismatch falls through to the same exponential wait as a bad status, and the
               // whole download is repeated.
               logger.debug("Checksum error for download of " + url + ": " + ByteArrayUtils.toHex(md5Expected) + " <-> " + ByteArrayUtils.toHex(md5Actual) + " Retrying download ...");
               ThreadUtils.sleep(1000 * (1 << i));
            }
         } catch (final IOException e) {
            final Throwable rootCause = ExceptionUtils.getRootCause(e);
            // Only an I/O error on the seventh attempt escapes as FentatraException; earlier
            // errors are logged with the root cause's message and retried after 1 << i seconds.
            if (i < 7) {
               final int delay = 1 << i;
               logger.info("Download failed (" + rootCause.getMessage() + ") => Retrying in " + delay + " secs ...");
               ThreadUtils.sleep(delay * 1000);
            } else {
               throw new FentatraException("Download failed (" + rootCause.getMessage() + ") => check your network connection and retry", e);
            }
         }
      }
      // Reached only when every attempt ended with a non-200 status or a checksum mismatch.
      throw new FentatraException("Unable to download " + url);
   }

   /**
    * Returns the response's ETag, or null when it has none; any response that arrives without an
    * I/O error ends the loop, whatever its status. progressBar and jobId go to the progress
    * wrapper so that several uploads can report to one shared bar.
    */
   public static String putWithProgress(final ProgressBar progressBar, final Object jobId, final String url, final byte[] bytes, final String contentMd5, final Proxy proxy, final boolean unsafe) {
      for (int i = 0; i++ < 7;) {
         try (final CloseableHttpClient httpClient = createHttpClient(proxy, unsafe, false)) {
            final HttpPut upload = new HttpPut(url);
            upload.setConfig(createRequestConfigBuilder(proxy).build());
            if (contentMd5 != null) {
               // contentMd5 is taken as hex, while the Content-MD5 header carries the Base64 form
               // of the raw 16-byte digest, so the value is decoded from hex and then
               // Base64-encoded.
               upload.setHeader("Content-MD5", Base64.encodeBase64String(ByteArrayUtils.fromHex(contentMd5)));
            }
            // The entity reports itself as repeatable, which HttpClient requires before it will
            // try to send a request body again, for example after a proxy authentication
            // challenge.
            upload.setEntity(new ProgressEntityWrapper(new RepeatableByteArrayInputStreamEntity(bytes), progressBar, jobId));

            final CloseableHttpResponse httpResponse = httpClient.execute(upload);
            if (!httpResponse.containsHeader("ETag")) {
               return null;
            }
            // When the response has several ETag headers, the last one is returned.
            return httpResponse.getLastHeader("ETag").getValue();
         } catch (final IOException e) {
            final Throwable rootCause = ExceptionUtils.getRootCause(e);
            if (i < 7) {
               final int delay = 1 << i;
               logger.info("Push failed (" + rootCause.getMessage() + ") => Retrying in " + delay + " secs ...");
               ThreadUtils.sleep(delay * 1000);
            } else {
               throw new FentatraException("Push failed (" + rootCause.getMessage() + ") => check your network connection and retry", e);
            }
         }
      }
      return null;
   }

   /**
    * Unlike the ETag-returning overload, success here needs a 2xx status; other statuses are
    * retried with the same backoff and end in FentatraException after seven tries. With no bar or
    * jobId, each attempt shows its own bar and clears it.
    */
   public static void putWithProgress(final String url, final byte[] bytes, final Proxy proxy, final boolean unsafe) {
      for (int i = 0; i++ < 7;) {
         try (final CloseableHttpClient httpClient = createHttpClient(proxy, unsafe, false)) {
            final HttpPut upload = new HttpPut(url);
            upload.setConfig(createRequestConfigBuilder(proxy).build());
            upload.setEntity(new ProgressEntityWrapper(new RepeatableByteArrayInputStreamEntity(bytes)));

            final CloseableHttpResponse httpResponse = httpClient.execute(upload);
            if (httpResponse.getStatusLine().getStatusCode() / 100 == 2) {
               return;
            }
            ThreadUtils.sleep(1000 * (1 << i));
         } catch (final IOException e) {
            final Throwable rootCause = ExceptionUtils.getRootCause(e);
            if (i < 7) {
               final int delay = 1 << i;
               logger.info("Push failed (" + rootCause.getMessage() + ") => Retrying in " + delay + " secs ...");
               ThreadUtils.sleep(delay * 1000);
            } else {
               throw new FentatraException("Push failed (" + rootCause.getMessage() + ") => check your network connection and retry", e);
            }
         }
      }
      throw new FentatraException("Unable to push " + url);
   }

   /**
    * Keeps the byte array so that each getContent call returns a new stream starting at offset 0,
    * while the superclass receives the first stream and the exact length for Content-Length.
    */
   private static class RepeatableByteArrayInputStreamEntity extends InputStreamEntity {

      public RepeatableByteArrayInputStreamEntity(final byte[] bytes) {
         super(new ByteArrayInputStream(bytes), bytes.length);
         this.content = bytes;
      }

      private final byte[] content;

      @Override
      public boolean isRepeatable() {
         return true;
      }

      @Override
      public InputStream getContent() throws IOException {
         return new ByteArrayInputStream(content);
      }

   }

   /**
    * Decorates an entity so that both reading through getContent and writing through writeTo go
    * through counting streams that update a progress bar.
    */
   private static class ProgressEntityWrapper extends HttpEntityWrapper {

      /**
       * Without a bar, each wrapped stream creates its own ProgressBar from the content length and
       * clears it on close.
       */
      public ProgressEntityWrapper(final HttpEntity entity) {
         super(entity);
         this.bar = null;
         this.jobId = null;
      }

      /**
       * With a jobId, the bar is shared and is not cleared on close, so clearing it is left to the
       * caller.
       */
      public ProgressEntityWrapper(final HttpEntity entity, final ProgressBar bar, final Object jobId) {
         super(entity);
         this.bar = bar;
         this.jobId = jobId;
      }

      private final ProgressBar bar;
      private final Object jobId;

      @Override
      public InputStream getContent() throws IOException {
         return new ProgressInputStream(bar, jobId, wrappedEntity.getContent(), wrappedEntity.getContentLength());
      }

      @Override
      public void writeTo(final OutputStream outstream) throws IOException {
         // The wrapped entity writes into the counting stream, so each chunk it writes advances
         // the bar; closing it afterwards also closes outstream and, when jobId is null, clears
         // the bar.
         ProgressOutputStream progressOutputStream = new ProgressOutputStream(bar, jobId, outstream, wrappedEntity.getContentLength());
         super.writeTo(progressOutputStream);
         progressOutputStream.close();
      }

   }

   /**
    * Updates are sent before each read with the count so far, so the read that returns end of
    * stream is the one that reports the full total.
    */
   private static class ProgressInputStream extends CountingInputStream {

      public ProgressInputStream(final ProgressBar progressBar, final Object jobId, final InputStream in, final long contentLength) {
         super(in);
         // Falls back to a private bar sized from contentLength when no shared bar is given.
         this.bar = progressBar != null ? progressBar : new ProgressBar(contentLength);
         this.jobId = jobId;
      }

      private final ProgressBar bar;
      private final Object jobId;

      @Override
      public int read() throws IOException {
         bar.update(getBytesRead(), jobId);
         return super.read();
      }

      @Override
      public int read(final byte[] b, final int off, final int len) throws IOException {
         bar.update(getBytesRead(), jobId);
         return super.read(b, off, len);
      }

      @Override
      public int read(final byte[] b) throws IOException {
         bar.update(getBytesRead(), jobId);
         return super.read(b);
      }

      @Override
      public void close() throws IOException {
         super.close();
         // A null jobId means the bar belongs to this stream alone, so it is cleared here; a
         // shared bar is left to its owner.
         if (jobId == null) {
            bar.clear();
         }
      }

   }

   private static class ProgressOutputStream extends CountingOutputStream {

      public ProgressOutputStream(final ProgressBar progressBar, final Object jobId, final OutputStream out, final long contentLength) {
         super(out);
         this.bar = progressBar != null ? progressBar : new ProgressBar(contentLength);
         this.jobId = jobId;
      }

      private final ProgressBar bar;
      private final Object jobId;

      @Override
      protected void count(final long written) {
         super.count(written);
         bar.update(getBytesWritten(), jobId);
      }

      @Override
      public void close() throws IOException {
         super.close();
         if (jobId == null) {
            bar.clear();
         }
      }

   }

}
