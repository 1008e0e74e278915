package com.renvanex.libuniverse.appUpdate.service;

interface UpdateServiceBinder {
    void downloadFile(in String[] URL, String version);
    void restartDownloadFile();
    void stopDownloadFile();
    int getServiceLocalData(String filename, String key);
}
