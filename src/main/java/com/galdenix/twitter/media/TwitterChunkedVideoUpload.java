/*
 * Uploads a file to Twitter in three phases. An init request that announces the total size returns
 * a media id. The file is then split into 1 MiB chunk files in the app cache, and each chunk is
 * appended in order under that id with a segment index that rises from 0. A finalize request then
 * returns the media id, which uploadFile hands back as a string. Chunk files are deleted whether
 * the appends succeed or fail. Twitter errors become TemporaryPictureUploadFailure and other
 * errors are wrapped in HttpException.
 */
package com.galdenix.twitter.media;

import co.tophe.HttpEngine;
import co.tophe.HttpException;

import com.bridatra.http.twitter.HttpTwitterRequest;
import com.bridatra.http.twitter.TwitterException;
import com.bridatra.socialapi.twitter.TwitterAccount;
import com.bridatra.touiteur.Touiteur;
import com.bridatra.touiteur.TwitterConfig;
import com.bridatra.touiteur.log.TouiteurLog;
import com.bridatra.touiteur.pictures.FileUtils;
import com.galdenix.twitter.TwitterClient;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class TwitterChunkedVideoUpload implements ImageUploader {

    /**
     * Squared to give the chunk length: 1024*1024 = 1,048,576 bytes.
     */
    public static final int SIZE = 1024;

    TwitterAccount account;
    private MediaType mediaType;

    protected TwitterChunkedVideoUpload(TwitterAccount account, MediaType mediaType) {
        this.account = account;
        this.mediaType = mediaType;
    }

    @Override
    public String uploadFile(File file, String fileType) throws HttpException {
        // The file's byte length is announced up front, so the appended chunks must add up to it.
        HttpTwitterRequest<TwitterClient.TwitterPostMedia> initUpload = account.getClient().initChunkedVideoUpload(file.length());
        final HttpEngine initStatus = new HttpEngine.Builder<>().setTypedRequest(initUpload).build();
        TwitterClient.TwitterPostMedia initResult;
        try {
            initResult = (TwitterClient.TwitterPostMedia) initStatus.call();
            // A null result or an id of 0 counts as a failure. The exception thrown here is caught
            // by the handlers below.
            if (null == initResult || initResult.id == 0) {
                throw new TemporaryPictureUploadFailure("chunked video upload init failed for " + file, null);
            }
        } catch (TwitterException e) {
            throw new TemporaryPictureUploadFailure("chunked video upload init failed for " + file, e);
        } catch (Throwable e) {
            // unknown error
            HttpException.Builder builder = new HttpException.Builder(initUpload, initStatus.getHttpResponse());
            builder.setCause(e);
            builder.setErrorMessage("Failed to init upload chunked " + file);
            throw builder.build();
        }

        // Example: a 2,500,000-byte file gives chunks of 1,048,576, 1,048,576 and 402,848 bytes,
        // appended as segments 0, 1 and 2.
        List<File> fileChunks = split(file, SIZE*SIZE);

        // Reading errors inside split come back as an empty list. An empty file also
        // gives an empty list and is refused here.
        if ( fileChunks == null || fileChunks.isEmpty() ) {
            throw new TemporaryPictureUploadFailure("chunked video upload init failed for " + file, null);
        }

        try {
            int counter = 0;
            for (File f : fileChunks) {
                // counter++ passes the current value and then increments it, so segments are
                // numbered from 0 in the order that split returned the chunks.
                HttpTwitterRequest<String> appendRequest = account.getClient().appendChunkVideo(f, initResult.id, counter++);
                final HttpEngine appendStatus = new HttpEngine.Builder<>().setTypedRequest(appendRequest).build();
                try {
                    appendStatus.call();
                } catch (TwitterException e) {
                    throw new TemporaryPictureUploadFailure("chunked video upload append failed for " + file, e);
                } catch (Throwable e) {
                    HttpException.Builder builder = new HttpException.Builder(initUpload, initStatus.getHttpResponse());
                    builder.setCause(e);
                    builder.setErrorMessage("Failed to append upload chunked " + file);
                    throw builder.build();
                }
            }
        } finally {
            // Runs before finalize and also when an append throws, so no chunk file is left in the
            // cache either way.
            FileUtils.deleteDirectoryList(fileChunks);
        }

        // Finalize is sent only after every chunk has been appended without an exception.
        HttpTwitterRequest<TwitterClient.TwitterPostMedia> finalizeUpload = account.getClient().finalizeChunkedUpload(initResult.id);
        final HttpEngine finalizeStatus = new HttpEngine.Builder<>().setTypedRequest(finalizeUpload).build();
        try {
            TwitterClient.TwitterPostMedia finResult = (TwitterClient.TwitterPostMedia) finalizeStatus.call();
            TouiteurLog.d(TwitterChunkedVideoUpload.class, "===> finResult: media_id = " + finResult.id + ", expiresAfterSecs = " + finResult.expiresAfterSecs + ", processingInfo = " + finResult.processingInfo + ", size = " + finResult.size ) ;
            // processingInfo is only logged. The id is returned at once, without waiting for
            // processing to finish.
            if( finResult.processingInfo != null ) {
                TouiteurLog.d(TwitterChunkedVideoUpload.class, "===> finResult: processingInfo.state = " + finResult.processingInfo.state + ", processingInfo.checkAfterSecs =  " + finResult.processingInfo.checkAfterSecs ) ;
            }
            if (null == finResult || finResult.id == 0) {
                throw new TemporaryPictureUploadFailure("image upload failed with no media ID for " + file + " media:" + finResult);
            } else {
                return String.valueOf(finResult.id);
            }
        } catch (TwitterException e) {
            throw new TemporaryPictureUploadFailure("chunked video upload finalize failed for " + file, e);
        } catch (Throwable e) {
            HttpException.Builder builder = new HttpException.Builder(initUpload, initStatus.getHttpResponse());
            builder.setCause(e);
            builder.setErrorMessage("Failed to finalize upload chunked " + file);
            throw builder.build();
        }
    }

    @Override
    public int getHostKind() {
        return 1;
    }

	@Override
    public int getServiceId() {
		return TwitterConfig.refreshPreferences().getInt(TwitterConfig.VideoSizeLimit);
	}

    @Override
    public boolean isSynchronous() {
        return false;
    }

	@Override
	public MediaType getMediaType() {
		return mediaType;
	}

	@Override
	public int getRetryCount() {
		return 0;
	}

    /**
     * Splits the file byte by byte into files named <name><n>.sp, with n counting from 1.
     * Exceptions are logged, the chunks written so far are deleted and an empty list is returned; a failure leaves its
     * streams open.
     */
    public List<File> split(File fileToSplit, long splitlen) {
    	List<File> chunks = new ArrayList<File>();
    	long leninfile = 0, leng = 0;
    	int count = 1;
    	try {
    		InputStream infile = new BufferedInputStream(new FileInputStream(fileToSplit));
    		int data = infile.read();
    		while (data != -1) {
    			// count++ gives the first chunk the suffix 1 and the next chunk 2. Example:
    			// clip.mp4 yields clip.mp41.sp, then clip.mp42.sp.
    			File chunk = new File(getCacheDirectory().getPath()+File.separator+fileToSplit.getName()+count+++".sp");
    			OutputStream outfile = new BufferedOutputStream(new FileOutputStream(chunk));
    			// The outer loop has already read one byte ahead, so each chunk starts with a byte
    			// in hand and stops once splitlen bytes are written or the input ends.
    			while (data != -1 && leng < splitlen) {
    				outfile.write(data);
    				leng++;
    				data = infile.read();
    			}
    			leninfile += leng;
        		leng = 0;
        		outfile.close();
        		chunks.add(chunk);
    		}
    		infile.close();
    	} catch (Exception e) {
    		TouiteurLog.e(TwitterChunkedVideoUpload.class, e.getMessage(), e);
    		FileUtils.deleteDirectoryList(chunks);
    		// Clearing after deletion hands the caller an empty list, which uploadFile refuses.
    		chunks.clear();
    	}

    	return chunks;
    }

    private static File getCacheDirectory() {
        // Chunks live in the application's cache directory.
        return Touiteur.appContext.getCacheDir();
    }
}
