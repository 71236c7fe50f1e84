// Stand-in for the Box Android SDK v2 file type (com.box.boxandroidlibv2.dao.BoxAndroidFile): the
// served boxjavalibv2 BoxFile, as BoxAndroidClient's parser builds it for "type":"file".
package com.box.boxandroidlibv2.dao;

import com.box.boxjavalibv2.dao.BoxFile;

public class BoxAndroidFile extends BoxFile {
}
