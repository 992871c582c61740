package cn.zensaro.biz.login.model;

// The file a ForwardMessageRequest carries.
public class FileInfo {
}
