/*
 * Downloads one URL into a file by splitting it into byte ranges fetched in parallel, each into
 * its own cache file, then joining those files in order at the target path, with optional progress
 * notifications. start2 works on a background thread: it asks the server for the length and
 * returns early if a file of exactly that length is already there; otherwise it calls
 * downloadChunk, whose threads each start the next range before fetching their own. Chunk threads
 * share rangeEnd, pendingThreads, downloaded, stopped and status with start2, which polls
 * activeThreads every 1600 ms until it reaches zero and then merges the cache files. The
 * CacheConfig supplies the context, cache paths, chunk count, timeout, the activeCount counter and
 * the notification timestamp.
 */
package com.download.task;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.app.bridge.FileUtils;
import com.iapp.app.DownList;
import com.iapp.qwertyuiopasdfghjklz.R;
import com.luckycat.utils.u620;

import java.io.BufferedInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.DecimalFormat;
import java.util.Date;
import java.util.concurrent.atomic.AtomicInteger;

public class DownloadTask {
    public CacheConfig manager = null;
    public int type = 0;
    public URL url = null;
    public String filePath = null;
    public String folder = null;
    public String directory = null;
    public String fileName = null;
    /**
     * Stays -1 until start2 reads a length from the server; progress and the merge-time
     * notifications divide or format by it.
     */
    public long totalLength = -1L;
    /**
     * Highest byte offset not yet handed to a chunk thread; start2 sets it to totalLength - 1 and
     * each chunk thread lowers it as it takes its range.
     */
    public long rangeEnd = -1L;
    /**
     * Read without a lock by start2's polling loop; chunk threads add to it inside synchronized
     * (this), since += on a volatile is not atomic.
     */
    public volatile long downloaded = 0L;
    public long startOffset = -1L;
    public int speed = 0;
    public int progress = 0;
    public int status = 0;
    /**
     * Counts down from manager.chunkCount as chunk threads start, so each thread's index is the
     * value left after its own decrement.
     */
    public int pendingThreads = 0;
    /**
     * Number of chunk threads still running; start2 waits for it to reach zero before merging.
     */
    public final AtomicInteger activeThreads = new AtomicInteger();
    /**
     * totalLength / chunkCount, truncated; the remainder goes to chunk 0.
     */
    public long chunkSize = 0L;
    /**
     * Checked by each chunk thread before it writes each buffer, so setting it true ends every
     * running chunk at its next read.
     */
    public boolean stopped = true;
    public boolean notifyEnabled = true;
    public Object largeIcon = null;
    public String appName = null;
    public Object smallIcon = null;
    public String notificationTitle = null;
    private DecimalFormat decimalFormat = new DecimalFormat(u620.֏("BB27BFDF33188230"));

    public DownloadTask(CacheConfig manager, int type, String urlStr, String directory, String fileName, String folder,
                        Object largeIcon, String appName, Object smallIcon, boolean notifyEnabled) throws MalformedURLException {
        this.manager = manager;
        this.type = type;
        this.folder = folder;
        this.url = new URL(urlStr);
        // The two parts are joined as they are, so directory must end with a path separator for
        // the file to land inside it.
        this.filePath = directory + fileName;
        this.directory = directory;
        this.fileName = fileName;
        this.largeIcon = largeIcon;
        this.appName = appName;
        this.smallIcon = smallIcon;
        this.notifyEnabled = notifyEnabled;
        // The field starts true and is only cleared once the URL parses, so a
        // MalformedURLException leaves it true.
        this.stopped = false;
    }

    /**
     * Divides by 1024 up to three times and keeps the first unit whose value is not above 1024,
     * each unit with its own suffix string. Example: 5,242,880 bytes gives 5120 in units of 1024
     * bytes, which is above 1024, so 5.0 in units of 1024² bytes, formatted with the second
     * suffix.
     */
    private String formatSize(double bytes) {
        double kb = bytes / 1024.0;
        if (kb > 1024.0) {
            double mb = kb / 1024.0;
            return mb > 1024.0 ? this.decimalFormat.format(mb / 1024.0) + u620.֏("E305DB529D097DA9") : this.decimalFormat.format(mb) + u620.֏("CBC1A22280DDE93C");
        }
        return this.decimalFormat.format(kb) + u620.֏("1D92C5FFA61D2492");
    }

    private void showNotification(String tickerText, String contentTitle, String contentText, Object iconValue, Intent intent) {
        // The notification is built on each call; the fixed id 2 in notify means every call
        // replaces the one shown before, across all tasks.
        NotificationManager notificationManager = (NotificationManager) this.manager.context.getSystemService(u620.֏("DD3CA5DEE18C784F604E00A8BB22339C"));
        PendingIntent contentIntent = PendingIntent.getActivity(this.manager.context, 0, intent, 0);
        Notification.Builder builder = new Notification.Builder(this.manager.context);
        builder.setWhen(System.currentTimeMillis());
        builder.setTicker(tickerText);
        builder.setContentTitle(contentTitle);
        builder.setContentText(contentText);
        builder.setSmallIcon(R.mipmap.img_iapp);
        builder.setLargeIcon(BitmapFactory.decodeResource(this.manager.context.getResources(), R.mipmap.img_iapp));
        builder.setContentIntent(contentIntent);
        Notification notification = builder.getNotification();
        // Only auto-cancel is set here, so the notification can be swiped away and is dismissed
        // when tapped.
        notification.flags = Notification.FLAG_AUTO_CANCEL;
        // Image view id in the notification layout, looked up by reflection
        Class<?> idClass = null;
        try {
            // If the class, its field or the read fails, imageViewId stays -1 and the custom image
            // below is skipped; the notification is still posted.
            idClass = Class.forName(u620.֏("92916A629FD7B4E46733C906DDD9848D98722DFCEBCD3CCC31EE8F039411EFB1"));
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
        Field idField = null;
        if (idClass != null) {
            try {
                idField = idClass.getField(u620.֏("F4BB8A90D7DF0C44"));
            } catch (NoSuchFieldException e2) {
                e2.printStackTrace();
            }
        }
        int imageViewId = -1;
        if (idField != null) {
            idField.setAccessible(true);
            try {
                // getInt(null) reads a static field, so the field looked up must be static.
                imageViewId = idField.getInt(null);
            } catch (IllegalArgumentException e3) {
                e3.printStackTrace();
            } catch (IllegalAccessException e4) {
                e4.printStackTrace();
            }
        }
        // A Bitmap is drawn directly, an Integer is used as a resource id, and any other object
        // falls back to the app icon.
        if (imageViewId != -1 && notification.contentView != null && iconValue != null) {
            if (iconValue instanceof Bitmap) {
                notification.contentView.setImageViewBitmap(imageViewId, (Bitmap) iconValue);
            } else if (iconValue instanceof Integer) {
                notification.contentView.setImageViewResource(imageViewId, (Integer) iconValue);
            } else {
                notification.contentView.setImageViewResource(imageViewId, R.mipmap.img_iapp);
            }
        }
        notificationManager.notify(2, notification);
    }

    private void finishWithStatus(int status) {
        this.status = status;
        this.stopped = true;
        // Pairs with the increment at the end of start2, so each run of start2 must reach this, or
        // the same steps done inline, exactly once.
        this.manager.activeCount--;
    }

    /**
     * A chunk thread that ends in failure fails the task and stops the other chunks; start2 then
     * finishes it with -1.
     */
    private void failChunk() {
        this.status = -1;
        this.stopped = true;
        // Callers return right after this, skipping the decrement at the end of the chunk thread,
        // so the count is lowered here instead.
        this.activeThreads.decrementAndGet();
    }

    private void openDownloadedFile() {
        File downloadedFile = new File(this.filePath);
        // The path is lowercased before the suffix test, so the match ignores case; files with
        // other endings are left unopened.
        if (downloadedFile.exists() && this.filePath.toLowerCase().endsWith(u620.֏("FD4D2CEA1210EDC7"))) {
            FileUtils.openFile(this.manager.context, this.filePath);
        }
    }

    /**
     * Results are reported through status rather than a return value: 2 when the file is complete,
     * -1 on failure, and 3 when stopped without a failure.
     */
    public void start2() {
        Thread downloadThread = new Thread() {
            @Override
            public void run() {
                try {
                    // This connection only learns the length; it is closed before any chunk is
                    // fetched.
                    HttpURLConnection connection = (HttpURLConnection) DownloadTask.this.url.openConnection();
                    connection.setRequestProperty(u620.֏("9D19EB254ECC0004F98FB9187431D651"), u620.֏("295D4379709B4C33AA931597C40D3B44"));
                    connection.setConnectTimeout(DownloadTask.this.manager.timeoutMillis);
                    connection.setRequestProperty(u620.֏("A705164454FFDFA3"), DownloadTask.this.url.toString());
                    connection.setRequestProperty(u620.֏("F1E06B66FAAACDB80368792E6AECEA76"), u620.֏("38B886937FF8FB82"));
                    connection.setRequestProperty(u620.֏("1A6B204F5BE7F44A"), u620.֏("90734692DA0CAF78"));
                    connection.setRequestProperty(u620.֏("1729CB5CF92CC74740849472E0702BEF"), u620.֏("20FE905A14B1C38C39BECCBCFF9D2E61"));
                    // getContentLength returns an int, and -1 when unknown, so the header is then
                    // read by name and parsed as a long; a value that is not a number leaves -1
                    // and fails the task.
                    long contentLength = connection.getContentLength();
                    if (contentLength == -1L) {
                        String contentLengthHeader = connection.getHeaderField(u620.֏("E725E9AEAF98382195F380B3359EAECB"));
                        if (contentLengthHeader != null) {
                            try {
                                contentLength = Long.parseLong(contentLengthHeader);
                            } catch (NumberFormatException ignore) {
                            }
                        }
                    }
                    connection.disconnect();
                    if (contentLength == -1L) {
                        DownloadTask.this.finishWithStatus(-1);
                        return;
                    }
                    DownloadTask.this.totalLength = contentLength;
                    // Offsets are inclusive, so a 1000-byte file spans bytes 0 to 999.
                    DownloadTask.this.rangeEnd = contentLength - 1L;
                } catch (IOException e) {
                    e.printStackTrace();
                    DownloadTask.this.finishWithStatus(-1);
                    return;
                }
                DownloadTask.this.notificationTitle = u620.֏("30437CD70E1EB309") + DownloadTask.this.appName + u620.֏("D620F0AB41A79BD43CDF56DD0C05524D");
                Intent intent = new Intent();
                intent.setClass(DownloadTask.this.manager.context, DownList.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
                File targetFile = new File(DownloadTask.this.filePath);
                if (targetFile.exists()) {
                    // A file already at the target path with exactly the expected length counts as
                    // done, with no network reads beyond the length request.
                    if (targetFile.length() == DownloadTask.this.totalLength) {
                        DownloadTask.this.finishWithStatus(2);
                        DownloadTask.this.downloaded = DownloadTask.this.totalLength;
                        if (DownloadTask.this.notifyEnabled) {
                            DownloadTask.this.showNotification(u620.֏("423D12E3D15A1A91C5819644D3B22766"), DownloadTask.this.notificationTitle,
                                    u620.֏("07D0CD5E49E377AA") + DownloadTask.this.formatSize(DownloadTask.this.totalLength) + u620.֏("EE5BAA698F3D9ED8")
                                            + DownloadTask.this.formatSize(DownloadTask.this.totalLength),
                                    DownloadTask.this.smallIcon, intent);
                        }
                        DownloadTask.this.openDownloadedFile();
                        return;
                    }
                    // A file of any other length is removed so that the rename of chunk 0 below
                    // can take its place.
                    targetFile.delete();
                }
                // Example: totalLength 1000 and chunkCount 3 give chunkSize 333; downloadChunk
                // then assigns bytes 667-999, 334-666 and 0-333.
                DownloadTask.this.pendingThreads = DownloadTask.this.manager.chunkCount;
                DownloadTask.this.chunkSize = DownloadTask.this.totalLength / DownloadTask.this.pendingThreads;
                DownloadTask.this.downloaded = 0L;
                // downloadChunk raises activeThreads before it returns, so the loop below cannot
                // see zero before the first chunk thread has started.
                DownloadTask.this.downloadChunk();
                while (DownloadTask.this.activeThreads.get() > 0) {
                    long previousDownloaded = DownloadTask.this.downloaded;
                    try {
                        Thread.sleep(1600L);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    // Bytes gained over one 1600 ms sleep, not per second; progress is a whole
                    // percent, for example 250 of 1000 bytes gives 25.
                    DownloadTask.this.speed = (int) (DownloadTask.this.downloaded - previousDownloaded);
                    DownloadTask.this.progress = (int) (DownloadTask.this.downloaded * 100L / DownloadTask.this.totalLength);
                    if (DownloadTask.this.notifyEnabled) {
                        long currentTime = new Date().getTime();
                        // manager.timestamp is shared across tasks on the same CacheConfig, so all
                        // of them together post at most one progress notification per 1600 ms.
                        if (DownloadTask.this.manager.timestamp + 1600L < currentTime) {
                            DownloadTask.this.manager.timestamp = currentTime;
                            DownloadTask.this.showNotification(u620.֏("8B37DD9A54549BF17AC594DABB7874DB"), DownloadTask.this.notificationTitle,
                                    DownloadTask.this.progress + u620.֏("C2989C7A221A8630") + DownloadTask.this.formatSize(DownloadTask.this.speed)
                                            + u620.֏("68570EC44D55226B") + DownloadTask.this.formatSize(DownloadTask.this.downloaded) + u620.֏("EE5BAA698F3D9ED8")
                                            + DownloadTask.this.formatSize(DownloadTask.this.totalLength),
                                    DownloadTask.this.smallIcon, intent);
                        }
                    }
                }
                // stopped is still false only if no chunk failed and no one called setStatus with
                // 3 or -2.
                if (!DownloadTask.this.stopped) {
                    DownloadTask.this.downloaded = DownloadTask.this.totalLength;
                    if (DownloadTask.this.notifyEnabled) {
                        DownloadTask.this.showNotification(u620.֏("8B37DD9A54549BF17AC594DABB7874DB"), DownloadTask.this.notificationTitle,
                                u620.֏("6EEEBB85BC732C51") + DownloadTask.this.formatSize(DownloadTask.this.downloaded) + u620.֏("EE5BAA698F3D9ED8")
                                        + DownloadTask.this.formatSize(DownloadTask.this.totalLength),
                                DownloadTask.this.smallIcon, intent);
                    }
                    File mainCacheFile = new File(DownloadTask.this.manager.cacheDir + DownloadTask.this.folder + DownloadTask.this.manager.cacheFileSuffix + "0");
                    // Chunk 0 holds the lowest bytes, so it becomes the start of the target file;
                    // if the rename fails, the exists check in the loop below finds it still in
                    // the cache and appends it first, with the same result.
                    mainCacheFile.renameTo(targetFile);
                    try {
                        if (!targetFile.exists()) {
                            targetFile.createNewFile();
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                        DownloadTask.this.finishWithStatus(-1);
                        return;
                    }
                    FileOutputStream outputStream = null;
                    try {
                        outputStream = new FileOutputStream(targetFile, true);
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                        DownloadTask.this.finishWithStatus(-1);
                        return;
                    }
                    // Append the remaining chunk files to the target file
                    for (int index = 0; index <= DownloadTask.this.manager.chunkCount; index++) {
                        File cacheFile = new File(DownloadTask.this.manager.cacheDir + DownloadTask.this.folder + DownloadTask.this.manager.cacheFileSuffix + index);
                        if (cacheFile.exists()) {
                            try (FileInputStream inputStream = new FileInputStream(cacheFile)) {
                                byte[] buffer = new byte[512];
                                while (true) {
                                    int readBytes = inputStream.read(buffer);
                                    if (readBytes == -1) {
                                        break;
                                    }
                                    outputStream.write(buffer, 0, readBytes);
                                }
                            } catch (IOException e) {
                                // the chunk stays in the cache and the task fails
                                e.printStackTrace();
                                try {
                                    outputStream.close();
                                } catch (IOException ignore) {
                                }
                                DownloadTask.this.finishWithStatus(-1);
                                return;
                            }
                            // Each cache file is removed only after its bytes were fully copied.
                            cacheFile.delete();
                        }
                    }
                    try {
                        outputStream.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    // Status 2 is set only after the merge, so a reader never sees 2 while chunks
                    // are still being joined.
                    DownloadTask.this.status = 2;
                    if (DownloadTask.this.notifyEnabled) {
                        DownloadTask.this.showNotification(u620.֏("423D12E3D15A1A91C5819644D3B22766"), DownloadTask.this.notificationTitle,
                                u620.֏("07D0CD5E49E377AA") + DownloadTask.this.formatSize(DownloadTask.this.totalLength) + u620.֏("EE5BAA698F3D9ED8")
                                        + DownloadTask.this.formatSize(DownloadTask.this.totalLength),
                                DownloadTask.this.smallIcon, intent);
                    }
                    // These two lines do what finishWithStatus does, in the order status first,
                    // then stopped and the counter.
                    DownloadTask.this.stopped = true;
                    DownloadTask.this.manager.activeCount--;
                    DownloadTask.this.openDownloadedFile();
                } else {
                    // A failed chunk leaves -1, which is kept; any other stop, including a status
                    // of -2 from setStatus, ends as 3.
                    DownloadTask.this.finishWithStatus(DownloadTask.this.status == -1 ? -1 : 3);
                }
            }
        };
        // Set before the thread starts, so callers see status 1 and a raised activeCount as soon
        // as start2 returns.
        this.stopped = false;
        this.status = 1;
        this.manager.activeCount++;
        downloadThread.start();
    }

    /**
     * 0 clears the counters and stopped ahead of a new start; 3 and -2 set stopped, which chunk
     * threads see at their next read.
     */
    public void setStatus(int newStatus) {
        this.status = newStatus;
        if (newStatus == 0) {
            this.downloaded = 0L;
            this.startOffset = -1L;
            this.stopped = false;
        } else if (newStatus == 3 || newStatus == -2) {
            this.stopped = true;
        }
    }

    public void downloadChunk() {
        // Incremented on the calling thread, before the new thread starts, so a chunk thread that
        // starts the next one keeps the count above zero until both have finished.
        this.activeThreads.incrementAndGet();
        new Thread() {
            @Override
            public void run() {
                DownloadTask.this.pendingThreads--;
                // The first thread gets index chunkCount - 1 and the last gets 0, so higher
                // indexes hold higher byte ranges.
                int threadIndex = DownloadTask.this.pendingThreads;
                // Take the next chunk from the end of the remaining byte range; the last thread takes the rest
                long chunkLength = 0L;
                // With the 1000-byte example, index 2 takes 333 bytes and leaves rangeEnd at 666;
                // index 0 finds rangeEnd 333 not greater than 333 and takes the rest, leaving 0.
                if (DownloadTask.this.rangeEnd > DownloadTask.this.chunkSize) {
                    chunkLength = DownloadTask.this.chunkSize;
                    DownloadTask.this.rangeEnd -= DownloadTask.this.chunkSize;
                } else {
                    chunkLength = DownloadTask.this.rangeEnd;
                    DownloadTask.this.rangeEnd = 0L;
                }
                // If chunk 0 still finds bytes left above zero, it takes all of them, so no range
                // is left without a thread.
                if (threadIndex == 0 && DownloadTask.this.rangeEnd > 0L) {
                    chunkLength += DownloadTask.this.rangeEnd;
                    DownloadTask.this.rangeEnd = 0L;
                }
                long startOffset = DownloadTask.this.rangeEnd;
                long endOffset = DownloadTask.this.rangeEnd + chunkLength;
                if (startOffset > 0L) {
                    // The byte at rangeEnd belongs to the next lower chunk as its inclusive end,
                    // so ranges start one past it; the chunk starting at 0 keeps byte 0. Example:
                    // index 2 gets 667-999.
                    startOffset++;
                }
                if (DownloadTask.this.rangeEnd > 0L) {
                    // The next range's thread starts before this one opens its connection, so all
                    // chunks download at the same time.
                    DownloadTask.this.downloadChunk();
                }
                // start2 rebuilds these same names when merging, so the name pattern must match
                // there.
                File chunkFile = new File(DownloadTask.this.manager.cacheDir + DownloadTask.this.folder + DownloadTask.this.manager.cacheFileSuffix + threadIndex);
                long currentOffset = 0L;
                InputStream inputStream = null;
                BufferedInputStream bufferedInput = null;
                FileOutputStream outputStream = null;
                if (chunkFile.exists()) {
                    currentOffset = chunkFile.length();
                    // An existing cache file is a partial chunk from an earlier run; its length is
                    // compared with the inclusive range size, for example 333 bytes for 667-999,
                    // and a full one is not fetched again.
                    if (currentOffset >= endOffset - startOffset + 1L) {
                        DownloadTask.this.activeThreads.decrementAndGet();
                        return;
                    }
                    try {
                        HttpURLConnection connection = (HttpURLConnection) DownloadTask.this.url.openConnection();
                        connection.setRequestProperty(u620.֏("9D19EB254ECC0004F98FB9187431D651"), u620.֏("295D4379709B4C33AA931597C40D3B44"));
                        connection.setRequestProperty(u620.֏("B266E38575CA8771"), u620.֏("9D31E6A4DCE89C78") + (startOffset + currentOffset) + u620.֏("18E5E7D961795EFF") + endOffset);
                        connection.setConnectTimeout(DownloadTask.this.manager.timeoutMillis);
                        connection.setRequestProperty(u620.֏("A705164454FFDFA3"), DownloadTask.this.url.toString());
                        connection.setRequestProperty(u620.֏("F1E06B66FAAACDB80368792E6AECEA76"), u620.֏("38B886937FF8FB82"));
                        connection.setRequestProperty(u620.֏("1A6B204F5BE7F44A"), u620.֏("90734692DA0CAF78"));
                        connection.setRequestProperty(u620.֏("1729CB5CF92CC74740849472E0702BEF"), u620.֏("20FE905A14B1C38C39BECCBCFF9D2E61"));
                        long responseLength = connection.getContentLength();
                        if (responseLength == -1L) {
                            String headerLength = connection.getHeaderField(u620.֏("E725E9AEAF98382195F380B3359EAECB"));
                            if (headerLength != null) {
                                try {
                                    responseLength = Long.parseLong(headerLength);
                                } catch (NumberFormatException ignore) {
                                }
                            }
                        }
                        // A response with no readable length fails the whole task.
                        if (responseLength == -1L) {
                            DownloadTask.this.failChunk();
                            return;
                        }
                        inputStream = connection.getInputStream();
                        bufferedInput = new BufferedInputStream(inputStream);
                        outputStream = new FileOutputStream(chunkFile, true);
                    } catch (IOException e) {
                        e.printStackTrace();
                        DownloadTask.this.failChunk();
                        return;
                    }
                } else {
                    try {
                        HttpURLConnection connection = (HttpURLConnection) DownloadTask.this.url.openConnection();
                        connection.setRequestProperty(u620.֏("9D19EB254ECC0004F98FB9187431D651"), u620.֏("295D4379709B4C33AA931597C40D3B44"));
                        connection.setRequestProperty(u620.֏("B266E38575CA8771"), u620.֏("9D31E6A4DCE89C78") + startOffset + u620.֏("18E5E7D961795EFF") + endOffset);
                        connection.setConnectTimeout(DownloadTask.this.manager.timeoutMillis);
                        connection.setRequestProperty(u620.֏("A705164454FFDFA3"), DownloadTask.this.url.toString());
                        connection.setRequestProperty(u620.֏("F1E06B66FAAACDB80368792E6AECEA76"), u620.֏("38B886937FF8FB82"));
                        connection.setRequestProperty(u620.֏("1A6B204F5BE7F44A"), u620.֏("90734692DA0CAF78"));
                        connection.setRequestProperty(u620.֏("1729CB5CF92CC74740849472E0702BEF"), u620.֏("20FE905A14B1C38C39BECCBCFF9D2E61"));
                        long responseLength = connection.getContentLength();
                        if (responseLength == -1L) {
                            String headerLength = connection.getHeaderField(u620.֏("E725E9AEAF98382195F380B3359EAECB"));
                            if (headerLength != null) {
                                try {
                                    responseLength = Long.parseLong(headerLength);
                                } catch (NumberFormatException ignore) {
                                }
                            }
                        }
                        if (responseLength == -1L) {
                            DownloadTask.this.failChunk();
                            return;
                        }
                        inputStream = connection.getInputStream();
                        bufferedInput = new BufferedInputStream(inputStream);
                        // Without the append flag the new cache file starts empty.
                        outputStream = new FileOutputStream(chunkFile);
                    } catch (IOException e) {
                        e.printStackTrace();
                        DownloadTask.this.failChunk();
                        return;
                    }
                }
                byte[] buffer = new byte[1024];
                synchronized (DownloadTask.this) {
                    // Bytes already on disk from a resumed chunk count toward progress, so the
                    // percentage does not drop after a restart.
                    DownloadTask.this.downloaded += currentOffset;
                }
                try {
                    while (true) {
                        int readBytes = bufferedInput.read(buffer);
                        // a body that ends before the chunk does is a failed read
                        if (readBytes == -1 && currentOffset < endOffset - startOffset + 1L) {
                            throw new EOFException();
                        }
                        // When stopped is set, the buffer just read is dropped before it is
                        // written or counted, so the cache file length still matches the bytes
                        // received and can be resumed from.
                        if (readBytes == -1 || DownloadTask.this.stopped) {
                            break;
                        }
                        currentOffset += readBytes;
                        synchronized (DownloadTask.this) {
                            DownloadTask.this.downloaded += readBytes;
                        }
                        outputStream.write(buffer, 0, readBytes);
                    }
                } catch (IOException e) {
                    // the streams are closed below and the task fails
                    e.printStackTrace();
                    // No decrement here: control falls through to the decrement at the end after
                    // the streams are closed.
                    DownloadTask.this.status = -1;
                    DownloadTask.this.stopped = true;
                }
                if (inputStream != null) {
                    try {
                        inputStream.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                if (outputStream != null) {
                    try {
                        // Flushing before close makes sure every written byte reaches the cache
                        // file before start2 reads it during the merge.
                        outputStream.flush();
                        outputStream.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                if (bufferedInput != null) {
                    try {
                        bufferedInput.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                // The decrement comes last, so start2 only leaves its wait after this chunk's
                // files are closed.
                DownloadTask.this.activeThreads.decrementAndGet();
            }
        }.start();
    }
}
