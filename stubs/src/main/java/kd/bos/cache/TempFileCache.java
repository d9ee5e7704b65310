// Stand-in for the platform's temp-file cache: saves the file into a local folder (system property
// "psa.tempdir", default target/tempfiles) and returns a download URL naming it. Files are kept after
// their time-out so they can still be opened.
package kd.bos.cache;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.UUID;

import kd.bos.context.RequestContext;
import kd.bos.url.UrlService;

public class TempFileCache {
    public String saveAsFullUrl(String name, InputStream in, int timeoutSeconds) {
        try {
            Path dir = Paths.get(System.getProperty("psa.tempdir", "target/tempfiles"), UUID.randomUUID().toString());
            Files.createDirectories(dir);
            Path file = dir.resolve(Paths.get(name).getFileName().toString()).toAbsolutePath();
            Files.copy(in, file, StandardCopyOption.REPLACE_EXISTING);
            String id = URLEncoder.encode(file.toString(), StandardCharsets.UTF_8);
            return UrlService.getDomainContextUrlByTenantCode(RequestContext.get().getTenantCode()) + "/tempfile/download.do?id=" + id;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
