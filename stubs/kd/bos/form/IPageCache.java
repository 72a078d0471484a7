// Stand-in for the host platform's page cache (kd.bos): string values by key, kept for one page.
package kd.bos.form;

import java.util.Map;

public interface IPageCache {
    void put(String key, String value);

    String get(String key);

    void remove(String key);

    Map<String, String> getAll();

    String getPageId();
}
