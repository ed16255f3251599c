/*
 * Downloads a zip archive over HTTP into a local file, resuming a partial file with a Range
 * request when it can, then unpacks it into a target directory and deletes the archive.
 * downloadFile drives the whole job. isNewDownload first opens a separate connection, reads the
 * server's content length into the serverFileLength field and decides between resuming and
 * starting over. createConnection then opens the real transfer. Progress goes to the job inspector
 * as 0 to 90 while bytes arrive and 100 after unpacking; the inspector's interrupt flag ends the
 * read early, and finished receives the job result after cleanup.
 */
package com.caltator.woodphone.patrol.map;

import com.caltator.woodphone.patrol.util.Log;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.UnknownHostException;

public class VGFileDownloader {

    private static String TAG = "FILEDOWN";
    /**
     * In milliseconds; createConnection uses it as both the connect and the read timeout.
     */
    private int timeout   = 9 * 1000;

    /**
     * Set by isNewDownload on each call to the full length the server reports for a request
     * without Range; downloadFile divides by it for progress and compares against it to judge
     * completion.
     */
    private long serverFileLength = 0;

    public VGFileDownloader() {}

    /**
     * Runs on the calling thread until the job ends. toFile is the archive path, kept between
     * calls so a later call can resume, and destDir is the unzip target. jobInspector may be null,
     * and then progress and the result are not reported.
     */
    public void downloadFile(String urlStr, String toFile, IVGJobInspector jobInspector, String destDir) {

        InputStream in = null;
        FileOutputStream writer = null;
        HttpURLConnection httpCon = null;

        int countTryNextLoading = 0;
        // With a limit of 1 the loop body runs once: success and the two specific exceptions
        // break, and other failures fall through to the counter increment, which ends the loop.
        int maxTryNextLoading   = 1;
        int jobResult = AVGJobInspector.JOBRESULT_NONE;

        boolean isComplete = false;
        boolean isNewDownload = false;

        while (countTryNextLoading < maxTryNextLoading) {

            try {

                long downloadedFileLength = 0;
                File downloadedFile = new File(toFile);
                // Must run before the read loop because it fills serverFileLength; it also throws
                // if the server cannot be reached, and that lands in the catches below.
                isNewDownload = isNewDownload(urlStr, downloadedFile);

                httpCon = createConnection(urlStr);

                if (!isNewDownload) {
                    // Загрузка будет с места конца предыдущей загрузки
                    String byteRange = "bytes=" + downloadedFile.length() + "-";
                    // Must be set before getInputStream sends the request; with 400000 bytes
                    // already on disk the header is bytes=400000-.
                    httpCon.setRequestProperty("Range", byteRange);
                }

                // Буферизованное чтение из соединения
                in =  new BufferedInputStream(httpCon.getInputStream(),
                        VGConstant.BUFFER_SIZE);
                // Сервер, не поддерживающий Range, присылает весь файл (не 206): загрузка заново
                if (!isNewDownload && httpCon.getResponseCode() != HttpURLConnection.HTTP_PARTIAL) {
                    isNewDownload = true;
                }
                // Counting the bytes already on disk makes downloadedFileLength the absolute file
                // position: 400000 on disk plus 551262 received gives 951262, which equals a
                // serverFileLength of 951262, so the job completes.
                if (!isNewDownload) {
                    // уже загруженная часть учитывается в прогрессе
                    downloadedFileLength += downloadedFile.length();
                }
                // Appends only when resuming with a 206 reply; otherwise the file is truncated so
                // a full response body does not land after stale bytes.
                writer = isNewDownload ? new FileOutputStream(toFile) : new FileOutputStream(toFile, true);
                byte[] buffer = new byte[VGConstant.BUFFER_SIZE];
                int realReadByte = 0;

                Log.d(TAG, "Start download....");

                while ((realReadByte = in.read(buffer, 0, buffer.length)) != -1) {
                    downloadedFileLength += realReadByte;
                    writer.write(buffer, 0, realReadByte);

                    // Scaled to 90 so the last tenth is left for unzipping: 475631 of 951262 bytes
                    // gives 45. The product is a long, so the multiplication does not overflow int
                    // before the division.
                    int progress = (int)(90 * downloadedFileLength / serverFileLength);

                    System.out.println("VGFileDownloader.downloadFile: progress = " + progress
                            + ", real read = " + realReadByte);
                    Log.d(TAG, "VGFileDownloader.downloadFile: progress = " + progress);

                    if (jobInspector != null) {
                        jobInspector.setProgressInJobThread(progress);
                    }

                    // Если пользопватель нажал паузу, то мы получим interapted
                    if (jobInspector != null && jobInspector.isInterrupted()) {
                        System.out.println("VGFileDownloader is interupted " + progress);
                        // Leaving the loop short of serverFileLength makes the result PAUSE below,
                        // and the partial file stays on disk for a later resume.
                        break;
                    }

                }

                System.out.println("VGFileDownloader. READING LOOP DONE: progress = real read = " + realReadByte);
                if (downloadedFileLength >= serverFileLength) {
                    // The result is set before unzipping, but any exception from unzip is caught
                    // below, replaced with PAUSE, and isComplete stays false, so the archive is
                    // kept.
                    jobResult = AVGJobInspector.JOBRESULT_COMPLETE;
                    VGUnziper unziper = new VGUnziper();
                    File d = new File(destDir);
                    unziper.unzip(toFile, d.getAbsolutePath());
                    // Only this flag lets the finally block delete the archive.
                    isComplete = true;
                    if (jobInspector != null) {
                        jobInspector.setProgressInJobThread(100);
                    }
                } else {
                    jobResult = AVGJobInspector.JOBRESULT_PAUSE;
                }

                break;

            } catch(FileNotFoundException fnf) {
                // FileNotFoundException and UnknownHostException are caught ahead of IOException
                // because both are its subclasses; all four handlers report PAUSE.
                jobResult = AVGJobInspector.JOBRESULT_PAUSE;
                System.out.print("VGFileDownloader.downloadFile: FILENOTFOUNDEXCEPTION = " + fnf.getClass() + " "
                        + countTryNextLoading) ;
                System.out.print("VGFileDownloader.downloadFile: WARINIG = " + fnf.getMessage() + " "
                        + countTryNextLoading);
                fnf.printStackTrace();
                break;

            } catch(UnknownHostException uhe) {
                jobResult = AVGJobInspector.JOBRESULT_PAUSE;
                System.out.print("VGFileDownloader.downloadFile: UNKNOWNHOSTEXCEPTION = " + uhe.getClass() + " "
                        + countTryNextLoading) ;
                System.out.print("VGFileDownloader.downloadFile: WARINIG = " + uhe.getMessage() + " "
                        + countTryNextLoading);
                uhe.printStackTrace();
                break;

            } catch (IOException ioe) {
                jobResult = AVGJobInspector.JOBRESULT_PAUSE;
                System.out.print("VGFileDownloader.downloadFile: WARINIG = " + ioe.getClass() + " "
                        + countTryNextLoading) ;
                System.out.print("VGFileDownloader.downloadFile: WARINIG = " + ioe.getMessage() + " "
                                + countTryNextLoading);
                ioe.printStackTrace();

            } catch (Throwable t) {
                jobResult = AVGJobInspector.JOBRESULT_PAUSE;
                System.out.print("VGFileDownloader.downloadFile: ERROR = " + t.getClass() + " "
                        + countTryNextLoading);
                System.out.print("VGFileDownloader.downloadFile: ERROR = " + t.getMessage() + " "
                        + countTryNextLoading);
                t.printStackTrace();

            }  finally {

                try {
                    Log.d(TAG, "Stop download.");
                    // A failure while closing or deleting is only printed, so finished below is
                    // still called.
                    if (writer != null) writer.close();
                    if (in != null) in.close();
                    if (httpCon != null) httpCon.disconnect();
                    if (isComplete) {
                        boolean result = (new File(toFile)).delete();
                        System.out.println("(new File(toFile)).delete() result = " + result);
                    }
                }  catch (Throwable ex) {
                    ex.printStackTrace();;
                }

                if (jobInspector != null) {
                    // Called on the loop's single pass after cleanup, with the result set in the
                    // try block or in a catch.
                    jobInspector.finished(jobResult);
                }
            }

            System.out.print("VGFileDownloader.downloadFile: NEXT ATTEMPT !!!!!!!  " + countTryNextLoading);
            countTryNextLoading += 1;

        } // while

    }

    /**
     * Связь с сервером проверяется на этапе вызова данно метода
     */
    private boolean isNewDownload(String urlAddress, File downloadedFile) throws IOException {
        boolean result = false;
        HttpURLConnection conn = createConnection(urlAddress);
        // getContentLength returns an int, and -1 when the server sends no length.
        this.serverFileLength = conn.getContentLength();

        // Resumes only when a local file exists and is shorter than the server copy; a missing
        // file, or one as long as or longer than the server copy, starts over.
        if (downloadedFile.exists() && downloadedFile.length() < this.serverFileLength) {
            // продолжить закачку
            result = false;
        } else {
            // загрузить файл заново
            result = true;
        }

        // This connection is only used for the length; downloadFile makes the transfer on a new
        // connection.
        conn.disconnect();
        return result;
    }

    /**
     * The returned connection is not yet connected; the request goes out when the stream or
     * response headers are first read, so callers can still set request properties.
     */
    private HttpURLConnection createConnection(String urlStr) throws IOException {
        HttpURLConnection conn;
        URL url = new URL(urlStr);

        conn=(HttpURLConnection) url.openConnection();
        conn.setDoInput(true);
        conn.setDoOutput(false);
        conn.setReadTimeout(timeout);
        conn.setConnectTimeout(timeout);

        return conn;
    }

}
