// Stand-in for Android Upload Service 3.x (UploadNotificationConfig): uploads here show no notification.
package net.gotev.uploadservice;

public class UploadNotificationConfig {
}
