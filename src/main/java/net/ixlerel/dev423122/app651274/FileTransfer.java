package net.ixlerel.dev423122.app651274;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;
import java.util.Locale;

/** Copies a remote file to a local file over HTTP(S). */
public final class FileTransfer {

    /** Told the size and the progress of a transfer, and asked whether to go on. */
    public interface TransferListener {
        /** Bytes between two progress reports. */
        int getChunkSize();

        /** The size of the file, or -1 if the server does not tell it. */
        void setTotalBytes(long totalBytes);

        /** @return boolean TRUE to stop the transfer. */
        boolean reportProgress(long progressBytes);
    }

    private FileTransfer() {
    }

    /**
     * Downloads fromUri to localFile. The body goes to a temporary file beside localFile that is
     * renamed once complete, so an error or a stop never leaves a partial file at localFile.
     * @param acceptHeader String Value of the Accept header, or null for none.
     * @param unacceptableMimeTypes Content types that are refused with an IOException, or null.
     * @return boolean TRUE if the file was written, FALSE if the listener stopped the transfer.
     * @throws IOException when the request fails, the server answers with an error or a refused
     * content type, or the file cannot be written.
     */
    public static boolean download(final String fromUri, final File localFile, final String acceptHeader, final Collection<String> unacceptableMimeTypes, final TransferListener listener) throws IOException {
        final HttpURLConnection connection = (HttpURLConnection) new URL(fromUri).openConnection();
        final File temp = new File(localFile.getPath() + ".part");
        boolean complete = false;
        try {
            connection.setConnectTimeout(30000);
            connection.setReadTimeout(30000);
            connection.setInstanceFollowRedirects(true);
            if (acceptHeader != null) {
                connection.setRequestProperty("Accept", acceptHeader);
            }
            final int code = connection.getResponseCode();
            if (code < 200 || code >= 300) {
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage() + ": " + fromUri);
            }
            final String contentType = connection.getContentType();
            if (contentType != null && unacceptableMimeTypes != null) {
                final String mimeType = contentType.split(";")[0].trim().toLowerCase(Locale.US);
                for (String refused : unacceptableMimeTypes) {
                    if (refused != null && mimeType.equals(refused.trim().toLowerCase(Locale.US))) {
                        throw new IOException("Unacceptable content type " + mimeType + ": " + fromUri);
                    }
                }
            }
            listener.setTotalBytes(connection.getContentLength());

            final File parent = localFile.getAbsoluteFile().getParentFile();
            if (parent != null) {
                parent.mkdirs();
            }
            final InputStream in = connection.getInputStream();
            final OutputStream out = new FileOutputStream(temp);
            long progress = 0;
            long reported = 0;
            try {
                final byte[] buffer = new byte[16384];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                    progress += read;
                    if (progress - reported >= listener.getChunkSize()) {
                        reported = progress;
                        if (listener.reportProgress(progress)) {
                            return false;
                        }
                    }
                }
            } finally {
                out.close();
                in.close();
            }
            if (progress != reported && listener.reportProgress(progress)) {
                return false;
            }
            if (localFile.exists() && !localFile.delete() || !temp.renameTo(localFile)) {
                throw new IOException("Unable to write " + localFile);
            }
            complete = true;
            return true;
        } finally {
            if (!complete) {
                temp.delete();
            }
            connection.disconnect();
        }
    }
}
