// Stand-in for Android Upload Service 3.x (UploadService): only its namespace setting, which the app sets.
package net.gotev.uploadservice;

public class UploadService {
    public static String NAMESPACE = "net.gotev";
}
