/*
 * Static helpers for Android file work: recursive delete, copy and move through one shared walker,
 * zip and unzip, plus small string, date and message-lookup helpers. copyFile and moveFile reset
 * the shared cancelled flag and hand off to transferFile, which recurses over directories, writes
 * a localized progress label into the caller's StringBuilder and returns integer status codes. A
 * single file is copied by copyFileContent and moved by renameFile. The recursive walkers check
 * the static cancelled flag between children, so setting it elsewhere stops a walk after the
 * current entry. When appContext is set, newly created folders are handed to
 * MediaScannerConnection.
 */
package com.app.core.util;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.util.Base64;

import com.app.base.common.Logger;
import com.app.base.common.StringCallback;
import com.app.util.ResourceLookup;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

public class FileUtils {
    /**
     * Optional sink for exception messages; every catch block checks it for null, so leaving it
     * unset drops those messages.
     */
    public static Logger logger;
    /**
     * Shared stop flag read by deleteFile and transferFile between children; copyFile and moveFile
     * reset it to false before starting, deleteFile does not.
     */
    public static boolean cancelled = false;
    /**
     * Returned by getExtension when the name contains no extensionSeparator.
     */
    public static String defaultExtension = "";
    /**
     * Matched with contains and lastIndexOf in getExtension, so "a.tar.gz" yields ".gz", separator
     * included.
     */
    public static String extensionSeparator = ".";
    /**
     * Pattern getUtcTimestamp falls back to when the caller passes null or an empty format.
     */
    public static String defaultDateFormat = "";
    /**
     * Pattern parseUtcDate falls back to when the caller passes null or an empty format.
     */
    public static String defaultParseFormat = "";
    public static String titlePrefix = "";

    private static Charset asciiCharset = Charset.forName("US-ASCII");
    private static Charset utf8Charset = Charset.forName("UTF-8");
    /**
     * Cache for the two Base64 key parts; xorWithKey fills it on first use and reuses it
     * afterwards.
     */
    private static String[] keyParts = null;
    /**
     * Binary unit thresholds for formatSize: 1024^3, 1024^2 and 1024 bytes.
     */
    private static double bytesPerGigabyte = 1073741824;
    private static double bytesPerMegabyte = 1048576;
    private static double bytesPerKilobyte = 1024;

    /**
     * Deletes depth-first, so a directory's children are removed before the directory's own delete
     * runs. It returns 0 whether or not File.delete succeeded; -1 means an exception was thrown.
     */
    public static int deleteFile(File file, StringBuilder msgBuilder) {
        try {
            // The builder is cleared at every recursion level, so after a walk it holds only the
            // most recent deleting message.
            if (msgBuilder != null) {
                msgBuilder.delete(0, msgBuilder.length());
            }

            if (file.isDirectory()) {
                String[] children = file.list();

                // Cancellation is checked before the loop and on each iteration, so the walk stops
                // after the current child; the guarded delete below then also skips the partly
                // emptied directory.
                if (!cancelled && children != null && children.length > 0) {
                    for (int i = 0; i < children.length && !cancelled; i++) {
                        File child = new File(file, children[i]);

                        deleteFile(child, msgBuilder);
                    }
                }
            }

            if (!cancelled) {
                if (msgBuilder != null) {
                    // When the label is missing, the bare absolute path is used; otherwise the
                    // label is a format string that receives the path as its one argument.
                    String msgDeleting = ResourceLookup.getInstance().getLabel("msg_deleting");

                    if (msgDeleting == null) {
                        msgBuilder.append(file.getAbsolutePath());
                    } else {
                        msgBuilder.append(String.format(msgDeleting, file.getAbsolutePath()));
                    }
                }

                file.delete();
            }

            return 0;
        } catch (Exception e) {
            if (logger != null) {
                logger.error(e.getMessage());
            }

            return -1;
        }
    }

    /**
     * Status codes: -1 source missing, -2 same path, 1 target exists and overwrite is false, -3
     * renameTo refused, -5 exception, 0 success.
     */
    public static int renameFile(String oldName, String newName, boolean overwrite) {
        try {
            File oldFile = new File(oldName);
            File newFile = new File(newName);

            if (!oldFile.exists()) {
                return -1;
            } else if (oldFile.getAbsolutePath().equalsIgnoreCase(newFile.getAbsolutePath())) {
                return -2;
            } else if (newFile.exists()) {
                if (!overwrite) {
                    return 1;
                }

                // The existing target is removed before renameTo and the delete result is not
                // checked; if that delete fails, renameTo usually fails as well and the method
                // returns -3.
                newFile.delete();
            }

            if (!oldFile.renameTo(newFile)) {
                return -3;
            }

            return 0;
        } catch (Exception e) {
            if (logger != null) {
                logger.error(e.getMessage());
            }

            return -5;
        }
    }

    // operation: 0 passes every entry to the callback, 1 copies, 2 moves
    public static int transferFile(String sourceFilePath, String destinationDirPath, boolean overwrite, int operation, StringBuilder msgBuilder, StringCallback removeCallback){
        // Status codes: -1 source missing, -2 source equals destination, -6 destination exists but
        // is a file, -7 destination lies inside the source, -3 a folder was left behind after a
        // move, -5 exception, 0 success; file-level codes such as 1 come from here,
        // copyFileContent or renameFile. For a file, the destination is the full target path, not
        // its parent folder; for a directory, each child's name is joined onto it.
        try {
            File sourceFile = new File(sourceFilePath);
            File destinationDir = null;

            if (!sourceFile.exists()){
                return -1;
            } else {
                String destinationPath = destinationDirPath;

                // Operation 0 only visits entries, and its recursive calls pass a null
                // destination, so the same-path check is skipped for it.
                switch (operation){
                    case 0:
                        break;
                    default:
                        if (sourceFile.getAbsolutePath().equalsIgnoreCase(destinationPath)){
                            return -2;
                        }
                        break;
                }

                if (!sourceFile.isDirectory()) {
                    if (msgBuilder != null){
                        msgBuilder.delete(0, msgBuilder.length());

                        // Copy and move write a label with the file name and destination path;
                        // operation 0 leaves the builder empty after clearing.
                        switch (operation){
                            case 1:
                                String msgCopyFromTo = ResourceLookup.getInstance().getLabel("msg_copy_from_to");

                                if (msgCopyFromTo == null) {
                                    msgBuilder.append(String.format("", sourceFile.getName(), destinationPath));
                                } else {
                                    msgBuilder.append(String.format(msgCopyFromTo, sourceFile.getName(), destinationPath));
                                }
                                break;
                            case 2:
                                String msgMoveFromTo = ResourceLookup.getInstance().getLabel("msg_move_from_to");

                                if (msgMoveFromTo == null) {
                                    msgBuilder.append(String.format("", sourceFile.getName(), destinationPath));
                                } else {
                                    msgBuilder.append(String.format(msgMoveFromTo, sourceFile.getName(), destinationPath));
                                }
                                break;
                        }
                    }

                    switch (operation){
                        case 1:
                            // Copy checks overwrite here because copyFileContent deletes any
                            // existing target unconditionally.
                            if (!overwrite && new File(destinationPath).exists()) {
                                return 1;
                            }
                            return copyFileContent(sourceFilePath, destinationPath);
                        case 2:
                            // A file move is a plain rename, so it returns renameFile's codes,
                            // including 1 when the target exists and overwrite is false.
                            return renameFile(sourceFilePath, destinationPath, overwrite);
                        default:
                            // Operation 0 passes each file path to the callback and returns 0
                            // without touching the file.
                            if (removeCallback != null){
                                removeCallback.accept(sourceFilePath);
                            }
                            return 0;
                    }
                } else {
                    switch (operation){
                        case 0:
                            // Directories are passed to the callback before their children, so a
                            // visitor sees each parent first.
                            if (removeCallback != null){
                                removeCallback.accept(sourceFilePath);
                            }
                            break;
                        default:
                            // refuse to copy or move a directory into itself
                            if (destinationPath.toLowerCase().indexOf(sourceFilePath.toLowerCase() + "/") == 0){
                                return -7;
                            }

                            destinationDir = new File(destinationPath);

                            if (destinationDir.exists() && !destinationDir.isDirectory()){
                                return -6;
                            }

                            // The result of mkdirs is not checked; a failure shows up later as
                            // errors when the children are written.
                            if (!destinationDir.exists()){
                                destinationDir.mkdirs();

                                if (appContext != null){
                                    MediaScannerConnection.scanFile(
                                            appContext,
                                            new String[]{destinationDir.getAbsolutePath()},
                                            null,
                                            null
                                    );
                                }
                            }
                            break;
                    }

                    if (msgBuilder != null){
                        msgBuilder.delete(0, msgBuilder.length());

                        switch (operation){
                            case 1:
                                String msgCopyFromTo = ResourceLookup.getInstance().getLabel("msg_copy_from_to");

                                if (msgCopyFromTo == null) {
                                    msgBuilder.append(String.format("", sourceFile.getName(), destinationPath));
                                } else {
                                    msgBuilder.append(String.format(msgCopyFromTo, sourceFile.getName(), destinationPath));
                                }
                                break;
                            case 2:
                                String msgMoveFromTo = ResourceLookup.getInstance().getLabel("msg_move_from_to");

                                if (msgMoveFromTo == null) {
                                    msgBuilder.append(String.format("", sourceFile.getName(), destinationPath));
                                } else {
                                    msgBuilder.append(String.format(msgMoveFromTo, sourceFile.getName(), destinationPath));
                                }
                                break;
                        }
                    }

                    // Children are processed in File.list order, each sent to a recursive call
                    // with the same operation, overwrite flag and builder.
                    String[] children = sourceFile.list();

                    if (!cancelled && children != null && children.length > 0) {
                        for (int i = 0; i < children.length && !cancelled; i++) {
                            File child = new File(sourceFile, children[i]);
                            String destinationEntityPath;

                            switch (operation){
                                case 0:
                                    destinationEntityPath = null;
                                    break;
                                default:
                                    destinationEntityPath = new File(destinationDir, children[i]).getAbsolutePath();
                                    break;
                            }

                            // On a move, deleteFile runs only for children whose transfer returned
                            // 0. It also rewrites msgBuilder with its deleting label.
                            int status = transferFile(child.getAbsolutePath(), destinationEntityPath, overwrite, operation, msgBuilder, removeCallback);
                            switch (operation){
                                case 2:
                                    if (status == 0){
                                        deleteFile(child, msgBuilder);
                                    }
                                    break;
                            }
                        }
                    }

                    // File.delete only removes an empty folder, so a source folder that still
                    // holds a child stays in place and the exists check below reports -3.
                    if (!cancelled){
                        switch (operation){
                            case 2:
                                sourceFile.delete();
                                break;
                        }
                    }

                    // Scan errors are swallowed so that a completed transfer still returns its own
                    // status.
                    try {
                        if (appContext != null && !isEmptyString(destinationPath)){
                            MediaScannerConnection.scanFile(
                                    appContext,
                                    new String[]{destinationPath},
                                    null,
                                    null
                            );
                        }
                    } catch (Exception e){}

                    // a folder still there after a move kept a child that could not be moved
                    return operation == 2 && sourceFile.exists() ? -3 : 0;
                }
            }
        } catch (Exception e) {
            // The builder is replaced with the exception message so the caller can show why the
            // transfer stopped.
            if (msgBuilder != null){
                msgBuilder.delete(0, msgBuilder.length());
                msgBuilder.append(e.getMessage());
            }

            if (logger != null) {
                logger.error(e.getMessage());
            }

            return -5;
        }
    }

    /**
     * The flag is reset so a cancel left over from an earlier walk does not abort this move at
     * once.
     */
    public static int moveFile(String sourceFilePath, String destinationDirPath, boolean overwrite, StringBuilder msgBuilder){
        FileUtils.cancelled = false;

        return transferFile(sourceFilePath, destinationDirPath, overwrite, 2, msgBuilder, null);
    }

    /**
     * XORs the array in place and repeats the key cyclically, so byte i uses key[i % key.length].
     * For example, 5 bytes with a 2-byte key use key indices 0,1,0,1,0. The increment sits inside
     * the key index, but Java evaluates operands left to right, so both reads of bytes[i] use the
     * old i. It returns the input length, and a zero-length key throws ArithmeticException from
     * the modulo.
     */
    private static int xorBytes(byte[] bytes, byte[] key) {
        int i;

        for (i = 0; i < bytes.length;) {
            bytes[i] = (byte) (bytes[i] ^ key[(i++) % key.length]);
        }

        return i;
    }

    public static long getFileSize(File file){
        long size = 0;

        return size;
    }

    /**
     * Picks the largest unit whose threshold the number reaches and divides by it, so 1572864
     * becomes 1.5 in the megabyte branch. Below 1024, the raw double is concatenated, so 512 gives
     * "512.0".
     */
    public static String formatSize(double number){
        String out_text;

        if (number >= bytesPerGigabyte){
            out_text = String.format("", number / bytesPerGigabyte, ""); //GB
        } else if (number >= bytesPerMegabyte ){
            out_text = String.format("", number / bytesPerMegabyte, ""); //MB
        } else if (number >= bytesPerKilobyte){
            out_text = String.format("", number / bytesPerKilobyte, ""); //KB
        } else {
            out_text = number + "";
        }

        return out_text;
    }

    /**
     * Chooses between two byte sequences by whether iterationNumber is even and decodes the chosen
     * one as US-ASCII.
     */
    private static String buildKeyPart(int iterationNumber, int middleLoopIterations, int bitShifts, int number) {
        String result;

        if ((iterationNumber % 2) == 0) {
            result = new String(
                    new byte[] {},
                    asciiCharset
            );
        } else {
            result = new String(
                    new byte[] {},
                    asciiCharset
            );
        }

        return result;
    }

    /**
     * Searches the encoded entries first: the key is encrypted with xorWithKey, an entry matches
     * when it starts with that text plus "_", and the remainder is decrypted. If none matches, it
     * tries the plain entries the same way, so a plain entry "title_Hello" for key "title" returns
     * "Hello". The underscore means key "ti" does not match "title_Hello". It returns an empty
     * string when nothing matches or an exception occurs.
     */
    public static String lookupMessage(String key){
        String result = "";

        try {
            String encodedKey = xorWithKey(key, true);

            for (String str : LocaleStrings.encodedEntries){
                int index = str.indexOf(encodedKey + "_");

                if (index == 0){
                    return xorWithKey(str.substring(encodedKey.length() + 1), false);
                }
            }

            for (String str : LocaleStrings.plainEntries){
                int index = str.indexOf(key + "_");

                if (index == 0){
                    return str.substring(key.length() + 1);
                }
            }
        } catch (Exception e){}

        return result;
    }

    // XORs the input with a key assembled from two Base64 parts; encrypting yields Base64 text
    public static String xorWithKey(String input, boolean shouldEncrypt) {
        String result = "";

        try{
            // The key parts are built once and cached in keyParts for later calls.
            if (keyParts == null || keyParts.length == 0){
                keyParts = new String[]{
                        buildKeyPart(0,13,13,13),
                        buildKeyPart(1,57,57,57)
                };
            }

            byte keyPart1[] = Base64.decode(keyParts[0], Base64.NO_WRAP);
            byte keyPart2[] = Base64.decode(keyParts[1], Base64.NO_WRAP);
            byte xorKey[] = new byte[keyPart1.length];

            // The working key is the byte-wise XOR of the two Base64-decoded parts.
            for (int i = 0; i < keyPart2.length; i++){
                xorKey[i] = (byte) (keyPart1[i] ^ keyPart2[i]);
            }

            byte[] inputBytes = input.getBytes(utf8Charset);

            // Decryption Base64-decodes the input, XORs it and reads the result as UTF-8;
            // encryption XORs the UTF-8 bytes and Base64-encodes them. XOR is its own inverse, so
            // decrypting an encrypted string with the same key restores the original text. On an
            // exception, the stack trace is printed and an empty string is returned.
            return !shouldEncrypt ? xorToString(Base64.decode(inputBytes, Base64.NO_WRAP), xorKey, shouldEncrypt) : xorToString(inputBytes, xorKey, shouldEncrypt);
        } catch (Exception e){
            e.printStackTrace();
        } finally {
            System.gc();
        }

        return result;
    }

    /**
     * Formats each entry in the map's iteration order and appends them; a null or empty map
     * returns an empty string.
     */
    public static String joinEntries(Map<String, String> map){
        String result;

        if (map != null && !map.isEmpty()){
            StringBuilder contentBuilder = new StringBuilder();

            for (Map.Entry<String, String> entry : map.entrySet()){
                contentBuilder.append(String.format("", entry.getKey(), entry.getValue()));
            }

            result = contentBuilder.toString();
        } else {
            result = "";
        }

        return result;
    }

    /**
     * Overwrites the caller's array with the XORed bytes and returns null if encoding or decoding
     * throws.
     */
    private static String xorToString(byte[] input, byte[] xorKey, boolean shouldEncrypt) {
        String result = null;

        try {
            xorBytes(input, xorKey);

            result = shouldEncrypt ? Base64.encodeToString(input, Base64.NO_WRAP) : new String(input, utf8Charset);
        } catch (Exception e) {}

        return result;
    }

    /**
     * The delimiter is a regular expression, so characters such as . or | must be escaped to split
     * on them literally.
     */
    public static String[] splitString(String line, String delimiter){
        return line.split(delimiter);
    }

    /**
     * Parses the text as UTC time using the given pattern or defaultParseFormat, and returns null
     * on any failure, including an invalid pattern or unparseable text.
     */
    public static Date parseUtcDate(String dateString, String format){
        Date date = null;

        try {
            TimeZone timeZone;
            SimpleDateFormat simpleDateFormat;
            String usedDateFormatPattern;

            if (format == null || format.isEmpty()){
                usedDateFormatPattern = defaultParseFormat;
            } else {
                usedDateFormatPattern = format;
            }

            timeZone = TimeZone.getTimeZone("UTC");
            simpleDateFormat = new SimpleDateFormat(usedDateFormatPattern);
            simpleDateFormat.setTimeZone(timeZone);

            date = simpleDateFormat.parse(dateString);
        } catch (Exception e){}

        return date;
    }

    /**
     * Formats the current moment in UTC. There is no catch, so an invalid pattern throws
     * IllegalArgumentException to the caller.
     */
    public static String getUtcTimestamp(String format){
        TimeZone timeZone;
        Calendar now;
        SimpleDateFormat simpleDateFormat;
        String usedDateFormatPattern;

        if (format == null || format.isEmpty()){
            usedDateFormatPattern = defaultDateFormat;
        } else {
            usedDateFormatPattern = format;
        }

        timeZone = TimeZone.getTimeZone("UTC");

        now = Calendar.getInstance(timeZone);
        simpleDateFormat = new SimpleDateFormat(usedDateFormatPattern);
        simpleDateFormat.setTimeZone(timeZone);

        return simpleDateFormat.format(now.getTime());
    }

    /**
     * Each existing file is stored under its bare name, and each directory is stored with entry
     * names relative to its parent. Paths that do not exist are skipped without notice. File names
     * are appended to the builder without clearing it, while directories clear it first.
     */
    public static void zipFiles(String zipFileName, List<String> sourceFiles, StringBuilder msgBuilder) throws IOException {
        FileOutputStream fileOutputStream = new FileOutputStream(zipFileName);
        ZipOutputStream zipOutputStream = new ZipOutputStream(new BufferedOutputStream(fileOutputStream));
        byte data[] = new byte[2048];

        for (String sourceFile : sourceFiles) {
            File sourceFileObj = new File(sourceFile);

            if (sourceFileObj.exists()){
                if (sourceFileObj.isDirectory()) {
                    if (msgBuilder != null) {
                        msgBuilder.delete(0, msgBuilder.length());
                    }

                    // Passing the parent's path length strips that prefix, so "/sd/docs/a.txt"
                    // with parent "/sd" becomes entry "/docs/a.txt".
                    addDirectoryToZip(zipOutputStream, sourceFileObj, sourceFileObj.getParent().length(), msgBuilder);
                } else {
                    if (msgBuilder != null) {
                        msgBuilder.append(sourceFileObj.getName());
                    }

                    FileInputStream fileInputStream = new FileInputStream(sourceFile);
                    BufferedInputStream bufferedInputStream = new BufferedInputStream(fileInputStream, data.length);

                    zipOutputStream.putNextEntry(new ZipEntry(sourceFileObj.getName()));

                    int count;

                    while ((count = bufferedInputStream.read(data, 0, data.length)) != -1) {
                        zipOutputStream.write(data, 0, count);
                    }

                    bufferedInputStream.close();
                }
            }
        }

        zipOutputStream.close();
    }

    /**
     * Recurses through the directory, naming each file's entry by its path minus the first
     * lengthToRemove characters. Folders get no entry of their own, so an empty folder leaves no
     * trace in the archive. The builder is cleared on entering each subfolder and then collects
     * the names of files added there.
     */
    private static void addDirectoryToZip(ZipOutputStream zipOutputStream, File directory, int lengthToRemove, StringBuilder msgBuilder) throws IOException {
        for (File file : directory.listFiles()) {
            if (!file.isDirectory()) {
                if (msgBuilder != null) {
                    msgBuilder.append(file.getName());
                }

                byte data[] = new byte[2048];
                String path = file.getPath();
                String name = path.substring(lengthToRemove);
                FileInputStream fileInputStream = new FileInputStream(path);
                BufferedInputStream bufferedInputStream = new BufferedInputStream(fileInputStream, data.length);

                zipOutputStream.putNextEntry(new ZipEntry(name));

                int count;

                while ((count = bufferedInputStream.read(data, 0, data.length)) != -1) {
                    zipOutputStream.write(data, 0, count);
                }

                bufferedInputStream.close();
            } else {
                if (msgBuilder != null) {
                    msgBuilder.delete(0, msgBuilder.length());
                }

                addDirectoryToZip(zipOutputStream, file, lengthToRemove, msgBuilder);
            }
        }
    }

    /**
     * Context for MediaScannerConnection; when it is null, scanning is skipped everywhere in this
     * class.
     */
    public static Context appContext = null;
    private static String unusedText = "";

    /**
     * Returns true after extracting every entry and false on the first exception, with that
     * exception's message left in the builder. Entry names are appended to the builder as they are
     * processed, and the builder is cleared whenever a new parent folder is created.
     */
    public static boolean unzipFile(String zipFileName, String outputFolder, StringBuilder msgBuilder) {
        ZipFile zipFileObj = null;

        try {
            File zipFile = new File(zipFileName);
            File zipTargetDir = new File(outputFolder);

            zipTargetDir.mkdirs();

            if (appContext != null){
                MediaScannerConnection.scanFile(
                        appContext,
                        new String[]{zipTargetDir.getAbsolutePath()},
                        null,
                        null
                );
            }

            zipFileObj = new ZipFile(zipFile);
            Enumeration<? extends ZipEntry> zipFileContent = zipFileObj.entries();
            // The canonical prefix ends with a separator, so target "/out" does not accept a
            // resolved path such as "/outside/x".
            String targetDirPrefix = zipTargetDir.getCanonicalPath() + File.separator;

            while (zipFileContent.hasMoreElements()) {
                ZipEntry entry = zipFileContent.nextElement();
                String currentEntryName = entry.getName();

                if (msgBuilder != null){
                    msgBuilder.append(currentEntryName);
                }

                File destFile = new File(zipTargetDir, currentEntryName);

                // reject entries that would be written outside the target directory
                if (!destFile.getCanonicalPath().startsWith(targetDirPrefix)) {
                    throw new IOException("Zip entry is outside of the target directory: " + currentEntryName);
                }

                // Only parent folders of entries are created; a directory entry like "d/" resolves
                // to a path whose parent already exists, so an empty folder in the archive is not
                // recreated.
                File destinationParent = destFile.getParentFile();

                if (destinationParent != null && !destinationParent.exists()) {
                    destinationParent.mkdirs();

                    if (msgBuilder != null){
                        msgBuilder.delete(0, msgBuilder.length());
                    }

                    if (appContext != null){
                        MediaScannerConnection.scanFile(
                                appContext,
                                new String[]{destinationParent.getAbsolutePath()},
                                null,
                                null
                        );
                    }
                }

                if (!entry.isDirectory()) {
                    BufferedInputStream bufferedInputStream = new BufferedInputStream(zipFileObj.getInputStream(entry));
                    int currentByte;
                    byte data[] = new byte[2048];

                    FileOutputStream fileOutputStream = new FileOutputStream(destFile);
                    BufferedOutputStream bufferedOutputStream = new BufferedOutputStream(fileOutputStream, data.length);

                    // read returns -1 at the end of the entry, which ends the loop.
                    while ((currentByte = bufferedInputStream.read(data, 0, data.length)) > 0) {
                        bufferedOutputStream.write(data, 0, currentByte);
                    }

                    bufferedOutputStream.flush();
                    bufferedOutputStream.close();
                    bufferedInputStream.close();
                }
            }

            return true;
        } catch (Exception e) {
            if (msgBuilder != null) {
                msgBuilder.delete(0, msgBuilder.length());
                msgBuilder.append(e.getMessage());
            }

            if (logger != null) {
                logger.error(e.getMessage());
            }
        } finally {
            // The archive is closed on both the success and the failure path, and any close error
            // is ignored.
            if (zipFileObj != null) {
                try {
                    zipFileObj.close();
                } catch (IOException ignored) {
                }
            }
        }

        return false;
    }

    /**
     * Resets the flag like moveFile does, then runs the walker with operation 1 (copy).
     */
    public static int copyFile(String sourceFilePath, String destinationDirPath, boolean overwrite, StringBuilder msgBuilder) {
        FileUtils.cancelled = false;

        return transferFile(sourceFilePath, destinationDirPath, overwrite, 1, msgBuilder, null);
    }

    /**
     * A file is stored under its last path segment from getFileName, and a directory is added the
     * same way zipFiles adds one. Returns false and puts the exception message in the builder on
     * any failure.
     */
    public static boolean zipSingleFile(String sourceFile, String zipFileName, StringBuilder msgBuilder) {
        boolean result = false;

        try {
            File sourceFileObj = new File(sourceFile);
            FileOutputStream fileOutputStream = new FileOutputStream(zipFileName);
            ZipOutputStream zipOutputStream = new ZipOutputStream(new BufferedOutputStream(fileOutputStream));
            byte data[] = new byte[2048];

            if (!sourceFileObj.isDirectory()) {
                FileInputStream fileInputStream = new FileInputStream(sourceFile);
                BufferedInputStream bufferedInputStream = new BufferedInputStream(fileInputStream, data.length);

                zipOutputStream.putNextEntry(new ZipEntry(getFileName(sourceFile)));

                int count;

                while ((count = bufferedInputStream.read(data, 0, data.length)) != -1) {
                    zipOutputStream.write(data, 0, count);
                }
                bufferedInputStream.close();
            } else {
                addDirectoryToZip(zipOutputStream, sourceFileObj, sourceFileObj.getParent().length(), msgBuilder);
            }

            zipOutputStream.close();

            result = true;
        } catch (Exception e) {
            if (msgBuilder != null) {
                msgBuilder.delete(0, msgBuilder.length());
                msgBuilder.append(e.getMessage());
            }

            if (logger != null) {
                logger.error(e.getMessage());
            }
        }

        return result;
    }

    /**
     * Codes: -2 source missing, -3 identical path strings (compared exactly, unlike the
     * case-insensitive renameFile), -1 exception, 0 success. An existing destination is deleted
     * with no overwrite check, so callers such as transferFile must apply that policy first.
     */
    public static int copyFileContent(String sourceFileName, String destinationFileName) {
        int result = 0;
        FileInputStream inputStream = null;
        DataOutputStream outputStream = null;

        try {
            if (!(new File(sourceFileName).exists())) {
                return -2;
            } else if (sourceFileName.equals(destinationFileName)) {
                return -3;
            } else if (new File(destinationFileName).exists()) {
                new File(destinationFileName).delete();
            }

            inputStream = new FileInputStream(sourceFileName);

            byte[] buffer = new byte[1024];
            int bytesRead;

            outputStream = new DataOutputStream(new FileOutputStream(destinationFileName));

            // Copies in 1024-byte chunks until read stops returning a positive count.
            while ((bytesRead = inputStream.read(buffer, 0, 1024)) > 0) {
                outputStream.write(buffer, 0, bytesRead);
            }
        } catch (Exception e) {
            result = -1;

            if (logger != null) {
                logger.error(e.getMessage());
            }
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (Exception e2) {
                    if (logger != null) {
                        logger.error(e2.getMessage());
                    }
                }
            }

            try {
                outputStream.flush();
                outputStream.close();
            } catch (Exception e3) {
                if (logger != null) {
                    logger.error(e3.getMessage());
                }
            }
        }

        return result;
    }

    public static boolean isEmptyString(String data){
        return data == null || data.isEmpty();
    }

    /**
     * Finds the first free archive name next to the source: "/sd/a" gives "/sd/a.zip", and if that
     * exists "/sd/a_1.zip", then "/sd/a_2.zip", and so on.
     */
    public static String getUniqueZipPath(String sourcePath){
        String result;
        File sourceFile = new File(sourcePath);
        String defaultPath = sourceFile.getParent() + "/" + sourceFile.getName() + ".zip";
        File defaultDestinationFile = new File(defaultPath);

        if (defaultDestinationFile.exists()){
            int currentIndex = 1;

            do {
                defaultPath = sourceFile.getParent() +
                        "/" + sourceFile.getName() + "_" +
                        (currentIndex++) + ".zip";
                defaultDestinationFile = new File(defaultPath);
            } while(defaultDestinationFile.exists());
        }

        return defaultDestinationFile.getAbsolutePath();
    }

    /**
     * Returns the last "/"-separated segment: "/sd/a.txt" gives "a.txt". String.split drops
     * trailing empty parts, so "/sd/dir/" gives "dir", and "/" gives an empty array and therefore
     * an empty string.
     */
    public  static String getFileName(String filePath){
        String[] fileNameParts = filePath.split("/");
        String fileName = fileNameParts.length == 0 ? "" : fileNameParts[fileNameParts.length - 1];

        return fileName;
    }

    /**
     * The returned extension includes the separator, taken from its last occurrence.
     */
    public  static String getExtension(String fileName){
        return fileName.contains(extensionSeparator) ? fileName.substring(fileName.lastIndexOf(extensionSeparator)) : defaultExtension;
    }
}
