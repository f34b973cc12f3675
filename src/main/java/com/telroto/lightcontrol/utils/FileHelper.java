package com.telroto.lightcontrol.utils;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.util.Log;

import com.google.gson.Gson;
import com.telroto.lightcontrol.function.Consumer;
import com.telroto.lightcontrol.function.Predicate;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class FileHelper {
    public static final String GROUND_SPACE = "TelroTo";

    public static final String DIRECTORY_DOCUMENTS = Environment.DIRECTORY_DOCUMENTS;

    public static final String RELATIVE_PATH = new File(DIRECTORY_DOCUMENTS, GROUND_SPACE).getPath();

    public static String[] listFiles(Context context, String fileExtensionFilter) {
        return listExternalFiles(context, RELATIVE_PATH, fileExtensionFilter);
    }

    public static String[] listExternalFiles(Context context, String relativePath, String fileExtensionFilter) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            return listFiles(context, MediaStore.Files.getContentUri("external"), relativePath, fileExtensionFilter);
        } else {
            return getSystemFilesPath(context, relativePath).list((dir, name) -> name.endsWith(fileExtensionFilter));
        }
    }

    public static String[] listInternalFiles(Context context, String relativePath, String fileExtensionFilter) {
        return new File(context.getFilesDir(), relativePath).list((dir, name) -> name.endsWith(fileExtensionFilter));
    }

    public static String[] listFiles(Context context, Uri fileUri, String relativePath, String fileExtensionFilter) {
        return listFiles(context, fileUri, relativePath, fileExtensionFilter, null);
    }

    public static String[] listFiles(Context context, Uri fileUri, String relativePath, Predicate<String> nameFilterPredicate) {
        return listFiles(context, fileUri, relativePath, null, nameFilterPredicate);
    }

    /*
     * Lists the display names of the entries under baseUri, optionally limited
     * to relativePath, a display name suffix and a name predicate.
     */
    public static String[] listFiles(Context context, Uri baseUri
            , String relativePath
            , String extensionFilterSuffix
            , Predicate<String> nameFilterPredicate) {
        List<String> names = new ArrayList<>();

        ContentResolver contentResolver = context.getContentResolver();

        String selection;
        String[] selectionArgs;
        if (relativePath == null || relativePath.isEmpty()) {
            if (extensionFilterSuffix == null || extensionFilterSuffix.isEmpty()) {
                selection = null;
                selectionArgs = null;
            } else {
                selection = MediaStore.MediaColumns.DISPLAY_NAME + " like ?";
                selectionArgs = new String[]{"%" + extensionFilterSuffix};
            }
        } else {
            // before Q there is no relative path column, so the _data path is matched instead
            String actualRelativePath;
            String relativePathSelection;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                actualRelativePath = relativePath + File.separatorChar;
                relativePathSelection = MediaStore.MediaColumns.RELATIVE_PATH + "= ?";
            } else {
                actualRelativePath = "%" + File.separator + relativePath + File.separator + "%";
                relativePathSelection = MediaStore.MediaColumns.DATA + " like ?";
            }
            if (extensionFilterSuffix == null || extensionFilterSuffix.isEmpty()) {
                selectionArgs = new String[]{actualRelativePath};
                selection = relativePathSelection;
            } else {
                selectionArgs = new String[]{actualRelativePath, "%" + extensionFilterSuffix};
                selection = relativePathSelection + " and " + MediaStore.MediaColumns.DISPLAY_NAME + " like ?";
            }
        }

        Cursor cursor = contentResolver.query(
                baseUri
                , null
                , selection
                , selectionArgs
                , null);

        if (cursor != null) {
            int nameColumnIndex = cursor.getColumnIndex(MediaStore.MediaColumns.DISPLAY_NAME);
            int idColumnIndex = cursor.getColumnIndex(MediaStore.MediaColumns._ID);
            // iterate over all entries get name and Uri for each file
            if (cursor.moveToFirst()) {
                do {
                    Uri uri = ContentUris.withAppendedId(
                            baseUri
                            , cursor.getInt(idColumnIndex));
                    String mediaName = cursor.getString(nameColumnIndex);
                    // note: if no predicate specified, then just add
                    if (nameFilterPredicate == null || nameFilterPredicate.test(mediaName)) {
                        names.add(mediaName);
                    }
                } while (cursor.moveToNext());
            }
            cursor.close();
        }
        String[] array = new String[0];
        return names.toArray(array);
    }

    public interface TextProcessor {
        boolean processText(String text);
    }

    public static boolean processStreamLineByLine(InputStream stream
            , TextProcessor resultConsumer) {
        BufferedReader buffReader = new BufferedReader(new InputStreamReader(stream));
        try {
            String line;
            while ((line = buffReader.readLine()) != null) {
                if (!resultConsumer.processText(line)) {
                    break;
                }
            }
            buffReader.close();
            return true;
        } catch (IOException e) {
            e.printStackTrace();
        }
        return false;
    }

    public static boolean processFileLineByLine(File file
            , TextProcessor textProcessor) {
        FileInputStream fileInputStream;
        try {
            fileInputStream = new FileInputStream(file);
            return processStreamLineByLine(fileInputStream, textProcessor);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        return false;
    }

    public static boolean processUriLineByLine(Context context
            , Uri uri
            , TextProcessor textProcessor) {
        try {
            return processStreamLineByLine(context.getContentResolver().openInputStream(uri), textProcessor);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        return false;
    }

    public static boolean processCommandLineByLine(String content, TextProcessor textProcessor) {
        try {
            Process process = Runtime.getRuntime().exec(content);
            return processStreamLineByLine(process.getInputStream(), textProcessor);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return false;
    }

    public static String readString(InputStream inputStream) {
        StringBuilder stringBuilder = new StringBuilder();
        FileHelper.TextProcessor consumeResults = new FileHelper.TextProcessor() {
            @Override
            public boolean processText(String line) {
                stringBuilder.append(line).append('\n');
                return true;
            }
        };
        processStreamLineByLine(inputStream, consumeResults);
        return stringBuilder.toString();
    }

    public static StringProvider getInputStreamStringProvider(NamedInput input) {
        return () -> readString(input.getStream());
    }

    public interface StringProvider {
        String getString();
    }

    public interface GsonClassDescriptor<T> {

        Class<T> getObjectClass();

        default Gson getGson() {
            return new Gson();
        }

        default T getObject(String jsonInput) {
            T result;
            if (jsonInput == null) {
                result = null;
            } else {
                result = getGson().fromJson(jsonInput, getObjectClass());
            }
            return result;
        }
    }

    public static <T> T readJsonObject(GsonClassDescriptor<T> objectClass, StringProvider inputProvider) {
        try {
            return objectClass.getObject(inputProvider.getString());
        } catch (Exception exception) {
            exception.printStackTrace();
        }
        return null;
    }

    public static <T> T readJsonObjectFromString(Class<T> objectClass, String input) {
        return readJsonObject(() -> objectClass, () -> input);
    }

    public static <T> T readJsonObject(Class<T> objectClass, InputStream inputStream) {
        return readJsonObject(() -> objectClass, () -> readString(inputStream));
    }

    public static <T> T readJsonObject(Gson gson, Class<T> objectClass, InputStream inputStream) {
        String jsonInput = readString(inputStream);
        return gson.fromJson(jsonInput, objectClass);
    }

    public static <T> T readUriJsonObject(Gson gson
            , Class<T> objectClass
            , Context context
            , Uri uri) {
        try {
            return readJsonObject(gson, objectClass, context.getContentResolver().openInputStream(uri));
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        return null;
    }

    public static <T> T readUriJsonObject(Class<T> objectClass, Context context, Uri uri) {
        return readJsonObject(() -> objectClass, () -> readString(context, uri));
    }

    public static String readString(Context context, String name) {
        return readString(context, name, RELATIVE_PATH);
    }

    public static String readString(Context context, String name, String relativePath) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            Uri uri = getExternalFileUri(context, name, relativePath);
            if (uri == null) {
                return null;
            } else {
                return readString(context, uri);
            }
        } else {
            return readString(getFilePath(context, name, relativePath));
        }
    }

    public static String readString(Context context, Uri uri) {
        try {
            return readString(context.getContentResolver().openInputStream(uri));
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        return null;
    }

    public static String readString(File file) {
        try (FileInputStream inputStream = new FileInputStream(file)) {
            return readString(inputStream);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    public interface TextContentProvider {
        String getName();

        String getContent();
    }

    public static class TextContentMatchConsumer {

        final Predicate<String> namePredicate;

        final Consumer<TextContent> contentConsumer;

        public TextContentMatchConsumer(Predicate<String> namePredicate, Consumer<FileHelper.TextContent> contentConsumer) {
            this.namePredicate = namePredicate;
            this.contentConsumer = contentConsumer;
        }

        public boolean process(TextContentProvider textContentProvider) {
            String name = textContentProvider.getName();
            if (namePredicate.test(name)) {
                TextContent textContent = new TextContent();
                textContent.setName(name);
                textContent.setContent(textContentProvider.getContent());
                contentConsumer.accept(textContent);
                return true;
            } else {
                return false;
            }
        }

    }

    public static void readUri(Context context
            , Uri uri
            , Consumer<NamedInput> namedInputConsumer) {

        Cursor cursor = null;
        String displayName = null;

        try {

            cursor = context.getContentResolver()
                    .query(uri, new String[]{
                            MediaStore.Images.ImageColumns.DISPLAY_NAME,
                    }, null, null, null);

            if (cursor != null && cursor.moveToFirst()) {
                displayName = cursor.getString(0);
            }
        } catch (Exception e) {
            // the last path segment is used as the name instead
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        if (displayName == null) {
            displayName = uri.getLastPathSegment();
        }

        try (InputStream stream = context.getContentResolver().openInputStream(uri)) {
            NamedInput namedInput = new NamedInput();
            namedInput.setName(displayName);
            namedInput.setStream(stream);
            namedInputConsumer.accept(namedInput);
        } catch (IOException exception) {
            exception.printStackTrace();
            namedInputConsumer.otherwise(exception);
        }

    }

    public static Uri writeJson(Context context
            , String fileName
            , String json) {
        return writeExternalFile(context, fileName, RELATIVE_PATH
                , false, getJsonWriter(json));
    }

    public static Uri overwriteJson(Context context
            , String fileName
            , String json) {
        return writeExternalFile(context, fileName, RELATIVE_PATH
                , getJsonWriter(json));
    }

    public static FileWriter getJsonWriter(String json) {
        return outputStream -> outputStream.write(json.getBytes());
    }

    public static File ensureFilesPath(Context context, String relativePath) {
        File pathFile = getSystemFilesPath(context, relativePath);
        if (!pathFile.exists()) {
            pathFile.mkdirs();
        }
        return pathFile;
    }

    public static File ensureInternalFilesPath(Context context, String relativePath) {
        File pathFile = new File(context.getFilesDir(), relativePath);
        if (!pathFile.exists()) {
            pathFile.mkdirs();
        }
        return pathFile;
    }

    public static File getSystemFilesPath(Context context, String relativePath) {
        // falls back to the app's files directory only when removable storage is not mounted
        boolean noExternalStorage = !"mounted".equals(Environment.getExternalStorageState())
                && Environment.isExternalStorageRemovable();
        if (noExternalStorage) {
            return new File(context.getFilesDir(), relativePath);
        } else {
            return Environment.getExternalStoragePublicDirectory(relativePath);
        }
    }

    public static File getInternalFilePath(Context context, String fileName, String relativePath) {
        return new File(ensureInternalFilesPath(context, relativePath), fileName);
    }

    public static File getFilePath(Context context, String fileName, String relativePath) {
        return new File(ensureFilesPath(context, relativePath), fileName);
    }

    public static Uri writeInternalFile(Context context
            , String fileName
            , String relativePath
            , FileWriter writer) {
        File file = getInternalFilePath(context, fileName, relativePath);
        return writeFile(file, writer);
    }

    public static Uri writeExternalFile(Context context
            , String fileName
            , String relativePath
            , FileWriter writer) {
        return writeExternalFile(context, fileName, relativePath, true, writer);
    }

    public static Uri writeExternalFile(Context context
            , String fileName
            , String relativePath
            , boolean overwrite
            , FileWriter writer) {
        return writeExternalFile(context, fileName, relativePath, MIME_OCTET_STREAM, overwrite, writer);
    }

    public static final String MIME_OCTET_STREAM = "application/octet-stream";

    public static Uri writeExternalFile(Context context
            , String fileName
            , String relativePath
            , String mimeType
            , boolean overwrite
            , FileWriter writer) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            Uri baseUri = MediaStore.Files.getContentUri("external");
            return writeFile(context, baseUri, fileName, relativePath, mimeType, overwrite, writer);
        } else {
            File file = getFilePath(context, fileName, relativePath);
            return writeFile(file, writer);
        }
    }

    private static Uri writeFile(File file, FileWriter writer) {
        try (FileOutputStream fileOutputStream = new FileOutputStream(file, false)) {
            writer.writeStream(fileOutputStream);
            return getFileUri(file);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    private static Uri getFileUri(File file) {
        return Uri.parse("file://" + file.getAbsolutePath());
    }

    private static Uri writeFileRecord(Context context, String fileName, String path, String mimeType) {
        ContentResolver resolver = context.getContentResolver();
        Uri baseUri = MediaStore.Files.getContentUri("external");

        ContentValues values = new ContentValues();
        values.put(MediaStore.Files.FileColumns.DATE_MODIFIED, System.currentTimeMillis() / 1000);
        values.putNull(MediaStore.MediaColumns.DATE_EXPIRES);
        values.put(MediaStore.Files.FileColumns.MIME_TYPE, mimeType);
        values.put(MediaStore.Files.FileColumns.DISPLAY_NAME, fileName);
        //noinspection deprecation
        values.put(MediaStore.Files.FileColumns.DATA, path);
        return resolver.insert(baseUri, values);
    }

    private static Uri writeFile(Context context
            , Uri baseUri
            , String fileName
            , String relativePath
            , String mimeType
            , boolean overwrite
            , FileWriter writer) {
        /*
         * IS_PENDING is set while the file is being written
         * and cleared once the write is done.
         */

        ContentValues values = new ContentValues();
        values.put(MediaStore.Files.FileColumns.DATE_MODIFIED, System.currentTimeMillis() / 1000);
        values.put(MediaStore.MediaColumns.IS_PENDING, 1);

        ContentResolver resolver = context.getContentResolver();

        Uri resultUri = getFileUri(context, baseUri, fileName, relativePath);
        if (resultUri != null && overwrite) {
            resolver.update(resultUri, values, null, null);
        } else {
            values.put(MediaStore.Files.FileColumns.MIME_TYPE, mimeType);
            values.put(MediaStore.Files.FileColumns.DISPLAY_NAME, fileName);
            values.put(MediaStore.Files.FileColumns.RELATIVE_PATH, relativePath);
            resultUri = resolver.insert(baseUri, values);
        }

        try (ParcelFileDescriptor descriptor = resolver.openFileDescriptor(resultUri, "wt")) {
            try (FileOutputStream stream = new FileOutputStream(descriptor.getFileDescriptor())) {
                writer.writeStream(stream);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        values.clear();

        values.put(MediaStore.MediaColumns.IS_PENDING, 0);
        values.putNull(MediaStore.MediaColumns.DATE_EXPIRES);
        resolver.update(resultUri, values, null, null);

        return resultUri;
    }

    public static String getUriName(Context context, Uri uri) {
        try (Cursor cursor = context.getContentResolver().query(uri
                , new String[]{MediaStore.Images.ImageColumns.DISPLAY_NAME}
                , null
                , null
                , null
                , null)) {
            if (null != cursor && cursor.moveToFirst()) {
                return cursor.getString(cursor.getColumnIndex(MediaStore.MediaColumns.DISPLAY_NAME));
            }
        }
        return null;
    }

    public static Uri getFileUri(Context context, String fileName) {
        return getExternalFileUri(context, fileName, RELATIVE_PATH);
    }

    public static Uri getExternalFileUri(Context context, String fileName, String relativePath) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            Uri baseUri = MediaStore.Files.getContentUri("external");
            return getFileUri(context, baseUri, fileName, relativePath);
        } else {
            File sourceFile = getFilePath(context, fileName, relativePath);
            if (sourceFile.exists()) {
                return getFileUri(sourceFile);
            } else {
                return null;
            }
        }
    }

    public static Uri getInternalFileUri(Context context, String fileName, String relativePath) {
        File sourceFile = getInternalFilePath(context, fileName, relativePath);
        if (sourceFile.exists()) {
            return getFileUri(sourceFile);
        } else {
            return null;
        }
    }

    public static Uri getFileUri(Context context, Uri baseUri, String fileName, String relativePath) {
        try (Cursor cursor = context.getContentResolver()
                .query(baseUri
                        , new String[]{
                                MediaStore.MediaColumns._ID,
                                MediaStore.MediaColumns.DISPLAY_NAME,
                                MediaStore.MediaColumns.RELATIVE_PATH
                        }
                        , MediaStore.MediaColumns.RELATIVE_PATH + "= ? and " + MediaStore.MediaColumns.DISPLAY_NAME + "= ?"
                        , new String[]{relativePath + File.separatorChar, fileName}
                        , null)) {
            if (null != cursor && cursor.moveToFirst()) {
                int id = cursor.getInt(cursor.getColumnIndex(MediaStore.MediaColumns._ID));
                return ContentUris.withAppendedId(baseUri, id);
            }
        }
        return null;
    }

    public static void deleteExternalFile(Context context, String fileName, String relativePath) {
        deleteFile(context
                , getExternalFileUri(context, fileName, relativePath));
    }


    public static void deleteFile(Context context
            , Uri uri) {
        if (uri == null) {
            return;
        }
        if ("file".equals(uri.getScheme())) {
            new File(uri.getPath()).delete();
            return;
        }
        ContentResolver resolver = context.getContentResolver();
        resolver.delete(uri, null, null);
    }

    public static byte[] readAllBytes(InputStream inputStream) throws IOException {
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        copyStream(inputStream, byteArrayOutputStream);
        return byteArrayOutputStream.toByteArray();
    }

    public static Consumer<NamedInput> createInputFromBinaryReader(Context context, Consumer<BinaryContent> consumer) {

        return new Consumer<NamedInput>() {

            @Override
            public void accept(NamedInput namedInput) {
                if (namedInput != null) {
                    BinaryContent binaryContent = new BinaryContent();
                    binaryContent.setName(namedInput.getName());

                    try {
                        binaryContent.setContent(readAllBytes(namedInput.getStream()));
                        try {
                            consumer.accept(binaryContent);
                        } catch (Exception exception) {
                            exception.printStackTrace();
                            consumer.otherwise(exception);
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                        consumer.otherwise(e);
                    }
                } else {
                    consumer.otherwise(new NullPointerException("NamedInput is null"));
                }
            }

        }

        .otherwise(consumer::otherwise);
    }

    public static Consumer<NamedInput> createInputFromTextReader(Context context, Consumer<TextContent> consumer) {

        return new Consumer<NamedInput>() {

            @Override
            public void accept(NamedInput namedInput) {
                if (namedInput != null) {
                    TextContent textContent = new TextContent();
                    textContent.setName(namedInput.getName());
                    textContent.setContent(readString(namedInput.getStream()));
                    try {
                        consumer.accept(textContent);
                    } catch (Exception exception) {
                        exception.printStackTrace();
                        consumer.otherwise(exception);
                    }
                } else {
                    consumer.otherwise(new NullPointerException("NamedInput is null"));
                }
            }
        }

        .otherwise(consumer::otherwise);
    }

    public static Consumer<NamedInput> createInputFromFileProcessor(Context context, Consumer<File> consumer) {
        return createInputFromFileProcessor(context, context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), consumer);
    }

    public static Consumer<NamedInput> createInputFromPrivateFileProcessor(Context context
            , String relativePath
            , Consumer<File> consumer) {
        File rootDirectory = context.getFilesDir();
        File outputDirectory = new File(rootDirectory, relativePath);
        return createInputFromFileProcessor(context, outputDirectory, consumer);
    }

    public static Consumer<NamedInput> createInputFromFileProcessor(Context context
            , File outputDirectory
            , Consumer<File> consumer) {
        if (!outputDirectory.exists()) {
            outputDirectory.mkdirs();
        }
        return new Consumer<NamedInput>() {

            @Override
            public void accept(NamedInput namedInput) {
                if (namedInput != null) {
                    File file = new File(outputDirectory, namedInput.getName());
                    try {
                        if (!isWithinDirectory(outputDirectory, file)) {
                            throw new IOException("File name is outside the output directory: " + namedInput.getName());
                        }
                        try (FileOutputStream fileOutputStream = new FileOutputStream(file)) {
                            copyStream(namedInput.getStream(), fileOutputStream);
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                        consumer.otherwise(e);
                        return;
                    }
                    try {
                        consumer.accept(file);
                    } catch (Exception exception) {
                        exception.printStackTrace();
                        consumer.otherwise(exception);
                    }
                } else {
                    consumer.otherwise(new NullPointerException("NamedInput is null"));
                }
            }
        }

        .otherwise(consumer::otherwise);
    }

    private static boolean isWithinDirectory(File directory, File file) throws IOException {
        String basePath = directory.getCanonicalPath();
        if (!basePath.endsWith(File.separator)) {
            basePath = basePath + File.separator;
        }
        return file.getCanonicalPath().startsWith(basePath);
    }

    public interface FileWriter {
        void writeStream(OutputStream stream) throws IOException;
    }

    public static class NamedInput {
        String name;
        InputStream stream;

        public void setName(String name) {
            this.name = name;
        }

        public void setStream(InputStream stream) {
            this.stream = stream;
        }

        @java.lang.SuppressWarnings("all")
        @lombok.Generated
        public boolean equals(final java.lang.Object o) {
            if (o == this) return true;
            if (!(o instanceof NamedInput)) return false;
            final NamedInput other = (NamedInput) o;
            if (!other.canEqual((java.lang.Object) this)) return false;
            final java.lang.Object this$name = this.getName();
            final java.lang.Object other$name = other.getName();
            if (this$name == null ? other$name != null : !this$name.equals(other$name)) return false;
            final java.lang.Object this$stream = this.getStream();
            final java.lang.Object other$stream = other.getStream();
            if (this$stream == null ? other$stream != null : !this$stream.equals(other$stream)) return false;
            return true;
        }

        @java.lang.SuppressWarnings("all")
        @lombok.Generated
        protected boolean canEqual(final java.lang.Object other) {
            return other instanceof NamedInput;
        }

        @java.lang.SuppressWarnings("all")
        @lombok.Generated
        public int hashCode() {
            final int PRIME = 59;
            int result = 1;
            final java.lang.Object $name = this.getName();
            result = result * PRIME + ($name == null ? 43 : $name.hashCode());
            final java.lang.Object $stream = this.getStream();
            result = result * PRIME + ($stream == null ? 43 : $stream.hashCode());
            return result;
        }

        @java.lang.SuppressWarnings("all")
        @lombok.Generated
        public java.lang.String toString() {
            return "FileHelper.NamedInput(name=" + this.getName() + ", stream=" + this.getStream() + ")";
        }

        @java.lang.SuppressWarnings("all")
        @lombok.Generated
        public String getName() {
            return this.name;
        }

        @java.lang.SuppressWarnings("all")
        @lombok.Generated
        public InputStream getStream() {
            return this.stream;
        }
    }

    public static class BinaryContent {
        String name;
        byte[] content;

        public void setContent(byte[] content) {
            this.content = content;
        }

        public void setName(String name) {
            this.name = name;
        }

        @java.lang.SuppressWarnings("all")
        @lombok.Generated
        public boolean equals(final java.lang.Object o) {
            if (o == this) return true;
            if (!(o instanceof BinaryContent)) return false;
            final BinaryContent other = (BinaryContent) o;
            if (!other.canEqual((java.lang.Object) this)) return false;
            final java.lang.Object this$name = this.getName();
            final java.lang.Object other$name = other.getName();
            if (this$name == null ? other$name != null : !this$name.equals(other$name)) return false;
            if (!java.util.Arrays.equals(this.getContent(), other.getContent())) return false;
            return true;
        }

        @java.lang.SuppressWarnings("all")
        @lombok.Generated
        protected boolean canEqual(final java.lang.Object other) {
            return other instanceof BinaryContent;
        }

        @java.lang.SuppressWarnings("all")
        @lombok.Generated
        public int hashCode() {
            final int PRIME = 59;
            int result = 1;
            final java.lang.Object $name = this.getName();
            result = result * PRIME + ($name == null ? 43 : $name.hashCode());
            result = result * PRIME + java.util.Arrays.hashCode(this.getContent());
            return result;
        }

        @java.lang.SuppressWarnings("all")
        @lombok.Generated
        public java.lang.String toString() {
            return "FileHelper.BinaryContent(name=" + this.getName() + ", content=" + java.util.Arrays.toString(this.getContent()) + ")";
        }

        @java.lang.SuppressWarnings("all")
        @lombok.Generated
        public String getName() {
            return this.name;
        }

        @java.lang.SuppressWarnings("all")
        @lombok.Generated
        public byte[] getContent() {
            return this.content;
        }
    }

    public static class TextContent {
        String name;
        String content;

        public void setContent(String content) {
            this.content = content;
        }

        public void setName(String name) {
            this.name = name;
        }

        @java.lang.SuppressWarnings("all")
        @lombok.Generated
        public boolean equals(final java.lang.Object o) {
            if (o == this) return true;
            if (!(o instanceof TextContent)) return false;
            final TextContent other = (TextContent) o;
            if (!other.canEqual((java.lang.Object) this)) return false;
            final java.lang.Object this$name = this.getName();
            final java.lang.Object other$name = other.getName();
            if (this$name == null ? other$name != null : !this$name.equals(other$name)) return false;
            final java.lang.Object this$content = this.getContent();
            final java.lang.Object other$content = other.getContent();
            if (this$content == null ? other$content != null : !this$content.equals(other$content)) return false;
            return true;
        }

        @java.lang.SuppressWarnings("all")
        @lombok.Generated
        protected boolean canEqual(final java.lang.Object other) {
            return other instanceof TextContent;
        }

        @java.lang.SuppressWarnings("all")
        @lombok.Generated
        public int hashCode() {
            final int PRIME = 59;
            int result = 1;
            final java.lang.Object $name = this.getName();
            result = result * PRIME + ($name == null ? 43 : $name.hashCode());
            final java.lang.Object $content = this.getContent();
            result = result * PRIME + ($content == null ? 43 : $content.hashCode());
            return result;
        }

        @java.lang.SuppressWarnings("all")
        @lombok.Generated
        public java.lang.String toString() {
            return "FileHelper.TextContent(name=" + this.getName() + ", content=" + this.getContent() + ")";
        }

        @java.lang.SuppressWarnings("all")
        @lombok.Generated
        public String getName() {
            return this.name;
        }

        @java.lang.SuppressWarnings("all")
        @lombok.Generated
        public String getContent() {
            return this.content;
        }
    }


    public static void processNamedInputStream(Context context
            , NamedInput namedInput, Consumer<File> fileConsumer) {
        FileHelper.createInputFromFileProcessor(context, fileConsumer)
                .accept(namedInput);
    }

    public static void copyStream(InputStream input, OutputStream output) throws IOException {
        byte[] buffer = new byte[4096];
        int n;
        while ((n = input.read(buffer)) > 0) {
            output.write(buffer, 0, n);
        }
    }

    public static void processAsset(Context context, String assetPath, Consumer<NamedInput> inputStreamProvider) {
        // failures to open or close the asset are reported to the consumer
        try (InputStream inputStream = context.getAssets().open(assetPath)) {
            NamedInput namedInput = new NamedInput();
            namedInput.setName(assetPath);
            namedInput.setStream(inputStream);
            inputStreamProvider.accept(namedInput);
        } catch (IOException assetException) {
            Log.e("No Asset", assetException.getMessage());
            inputStreamProvider.otherwise(assetException);
        }
    }


}
