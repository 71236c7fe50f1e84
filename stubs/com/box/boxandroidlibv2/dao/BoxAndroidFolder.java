// Stand-in for the Box Android SDK v2 folder type (com.box.boxandroidlibv2.dao.BoxAndroidFolder):
// the served boxjavalibv2 BoxFolder, as BoxAndroidClient's parser builds it for "type":"folder".
package com.box.boxandroidlibv2.dao;

import com.box.boxjavalibv2.dao.BoxFolder;

public class BoxAndroidFolder extends BoxFolder {
}
