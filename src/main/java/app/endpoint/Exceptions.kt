package app.endpoint

/** 安装失败；消息会显示给用户。 */
class InstallException(msg: String) : Exception(msg)

/** 下载地址用满时限，换新地址续传。 */
class DownloadTimeoutException : Exception()
