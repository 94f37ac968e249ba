/* Stand-in for Tencent GVoice's notify interface, which no registry serves: the events Bridge forwards to its pages. */
package com.tencent.gcloud.voice;

public interface IGCloudVoiceNotify {
    void OnApplyMessageKey(int code);

    void OnDownloadFile(int code, String filePath, String fileID);

    void OnEvent(int event, String info);

    void OnJoinRoom(int code, String roomName, int memberID);

    void OnMemberVoice(int[] members, int count);

    void OnMemberVoice(String roomName, int member, int status);

    void OnPlayRecordedFile(int code, String filePath);

    void OnQuitRoom(int code, String roomName);

    void OnRecording(char[] rawData, int length);

    void OnRoleChanged(int code, String roomName, int memberID, int role);

    void OnSpeechToText(int code, String fileID, String result);

    void OnStatusUpdate(int status, String roomName, int memberID);

    void OnStreamSpeechToText(int code, int error, String result, String voicePath);

    void OnUploadFile(int code, String filePath, String fileID);
}
