// Stand-in for the Box Android SDK v2 client (com.box.boxandroidlibv2.BoxAndroidClient): the
// served boxjavalibv2 BoxClient, pointed at the Box replacement server by a setting, with a
// parser that builds the BoxAndroid* types.
package com.box.boxandroidlibv2;

import com.box.boxandroidlibv2.dao.BoxAndroidFile;
import com.box.boxandroidlibv2.dao.BoxAndroidFolder;
import com.box.boxandroidlibv2.dao.BoxAndroidOAuthData;
import com.box.boxjavalibv2.BoxClient;
import com.box.boxjavalibv2.BoxConfigBuilder;
import com.box.boxjavalibv2.BoxConnectionManagerBuilder;
import com.box.boxjavalibv2.IBoxConfig;
import com.box.boxjavalibv2.dao.BoxResourceType;
import com.box.boxjavalibv2.dao.IBoxType;
import com.box.boxjavalibv2.jsonparsing.BoxResourceHub;
import com.box.boxjavalibv2.jsonparsing.IBoxJSONParser;
import com.box.boxjavalibv2.jsonparsing.IBoxResourceHub;

import java.net.URI;

/**
 * When no configuration is given, the library talks to the server named by the system property
 * {@value #URL_PROPERTY} (default {@value #DEFAULT_URL}), a base URL such as
 * "http://localhost:8090" or "http://localhost:8090/box". With BASE that URL, the calls this app
 * makes reach (every one with the header "Authorization: Bearer &lt;access token&gt;"):
 * <ul>
 * <li>GET BASE/2.0/folders/{id}/items?limit=900&amp;offset=0[&amp;fields=name,description,...] : a
 * collection {"total_count":n,"entries":[...]}</li>
 * <li>GET BASE/2.0/folders/{id} : the folder; GET BASE/2.0/files/{id}[?fields=...] : the file</li>
 * <li>GET BASE/2.0/files/{id}/content : the file's bytes</li>
 * <li>POST BASE/2.0/files/content (multipart: parent_id, filename = the file) : a collection
 * holding the new file; POST BASE/2.0/files/{id}/content (multipart) : the same for a new
 * version</li>
 * <li>POST BASE/2.0/folders, body {"name":..,"parent":{"id":..}} : the new folder (201)</li>
 * <li>PUT BASE/2.0/folders/{id} and PUT BASE/2.0/files/{id}, body {"name":..}[, ?name=..] : the
 * renamed item</li>
 * <li>DELETE BASE/2.0/folders/{id}?recursive=true and DELETE BASE/2.0/files/{id} : 204</li>
 * <li>POST BASE/oauth2/token (form: grant_type=refresh_token, ...) : new OAuth data, only after a
 * 401</li>
 * </ul>
 * Items are JSON objects with "type" ("file" or "folder"), "id", "name", "modified_at" (ISO 8601
 * with offset, e.g. "2013-05-01T10:00:00-08:00"), "size", and "parent" ({"type":"folder","id":..});
 * the root folder's id is "0". Errors are {"type":"error","status":n,"message":..}.
 */
public class BoxAndroidClient extends BoxClient {
    public static final String URL_PROPERTY = "box.url";
    public static final String DEFAULT_URL = "http://localhost:8090";

    public BoxAndroidClient(String clientId, String clientSecret, IBoxResourceHub hub, IBoxJSONParser parser,
            IBoxConfig config, BoxConnectionManagerBuilder.BoxConnectionManager connectionManager) {
        super(clientId, clientSecret, hub, parser, config != null ? config : configFromSetting(), connectionManager);
    }

    @Override
    protected IBoxResourceHub createResourceHub() {
        return new BoxResourceHub() {
            @Override
            protected Class getObjectClassGivenConcreteIBoxType(IBoxType type) {
                if (type == BoxResourceType.FILE) {
                    return BoxAndroidFile.class;
                } else if (type == BoxResourceType.FOLDER) {
                    return BoxAndroidFolder.class;
                } else if (type == BoxResourceType.OAUTH_DATA) {
                    return BoxAndroidOAuthData.class;
                }
                return super.getObjectClassGivenConcreteIBoxType(type);
            }
        };
    }

    private static IBoxConfig configFromSetting() {
        URI url = URI.create(System.getProperty(URL_PROPERTY, DEFAULT_URL));
        String path = url.getRawPath() == null ? "" : url.getRawPath().replaceAll("/+$", "");
        BoxConfigBuilder builder = new BoxConfigBuilder();
        builder.apiUrlScheme(url.getScheme());
        builder.apiUrlAuthority(url.getRawAuthority());
        builder.apiUrlPath(path + "/2.0");
        builder.setUploadUrlScheme(url.getScheme());
        builder.setUploadUrlAuthority(url.getRawAuthority());
        builder.setUploadUrlPath(path + "/2.0");
        builder.setDownloadUrlScheme(url.getScheme());
        builder.setDownloadUrlAuthority(url.getRawAuthority());
        builder.setDownloadUrlPath(path + "/2.0");
        builder.setAuthUrlScheme(url.getScheme());
        builder.setOAuthUrlAuthority(url.getRawAuthority());
        builder.setOAuthApiUrlPath(path);
        builder.setOAuthUrlPath(path + "/oauth2/authorize");
        return builder.build();
    }
}
