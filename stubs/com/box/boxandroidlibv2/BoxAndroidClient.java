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
 * makes reach (each with the header "Authorization: Bearer &lt;access token&gt;"):
 * <ul>
 * <li>GET BASE/2.0/folders/{id}/items?offset=0&amp;limit=900[&amp;fields=name,description,etag,
 * modified_at,parent,type] : 200 {"total_count":n,"entries":[item, ...]}</li>
 * <li>GET BASE/2.0/folders/{id} and GET BASE/2.0/files/{id}[?fields=...] : 200 item</li>
 * <li>GET BASE/2.0/files/{id}/content : 200, the file's bytes</li>
 * <li>POST BASE/2.0/files/content, multipart: "parent_id", "metadata" =
 * {"parent":{"id":..},"name":..,"content_modified_at":..} and "filename" = the bytes (its part
 * file name is a placeholder; the name is the one in metadata) : 201 {"total_count":1,"entries":[new
 * file]}. POST BASE/2.0/files/{id}/content, the same parts : 201, the same reply for a new
 * version</li>
 * <li>POST BASE/2.0/folders, body {"name":..,"parent":{"id":..}} : 201 new folder</li>
 * <li>PUT BASE/2.0/folders/{id}?name=.. and PUT BASE/2.0/files/{id}?name=.., body {"name":..} :
 * 200 renamed item</li>
 * <li>DELETE BASE/2.0/folders/{id}?recursive=true and DELETE BASE/2.0/files/{id} : 204</li>
 * <li>only after a 401 with a JSON error body: POST {scheme}://{host:port}/oauth2/token (no base
 * path), form grant_type=refresh_token&amp;refresh_token=..&amp;client_id=..&amp;client_secret=..
 * : 200 {"access_token":..,"refresh_token":..,"token_type":"bearer","expires_in":..}</li>
 * </ul>
 * An item is a JSON object with "type" ("file" or "folder"), "id", "name", "modified_at" (ISO 8601
 * with offset, e.g. "2013-05-01T10:00:00-08:00") and "parent" ({"type":"folder","id":..});
 * the root folder's id is "0". An error is the HTTP status with {"type":"error","status":n,
 * "code":..,"message":..}. The parser builds BoxAndroidFile, BoxAndroidFolder and
 * BoxAndroidOAuthData for "file", "folder" and OAuth replies.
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
        return builder.build();
    }
}
