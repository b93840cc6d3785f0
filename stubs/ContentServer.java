package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the game's content server (a CDN node), which is not rebuilt: serves the files of
 * one folder on 127.0.0.1. GET answers 200 with the whole file, or 206 for a single
 * "Range: bytes=a-b" (416 when it lies outside the file), 404 for a missing file, and names its
 * node in an X-ID header.
 *
 * Run: java stubs/ContentServer.java FOLDER PORT
 */
public class ContentServer {
    private static final Pattern pRangePattern = Pattern.compile("bytes=(\\d+)-(\\d*)");

    private final File pFolder;
    private final HttpServer pServer;
    /** "path range" of every request, range "null" when none was asked */
    public final List<String> pRequests = Collections.synchronizedList(new ArrayList<>());

    public ContentServer(File pFolder, int iPort) throws IOException {
        this.pFolder = pFolder;
        pServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), iPort), 0);
        pServer.createContext("/", this::Serve);
        pServer.setExecutor(Executors.newCachedThreadPool());
        pServer.start();
    }

    public int GetPort() {
        return pServer.getAddress().getPort();
    }

    public void Stop() {
        pServer.stop(0);
    }

    private void Serve(HttpExchange pExchange) throws IOException {
        String sPath = pExchange.getRequestURI().getPath();
        String sRange = pExchange.getRequestHeaders().getFirst("Range");
        pRequests.add(sPath + " " + sRange);
        pExchange.getResponseHeaders().set("X-ID", "stub-node-" + GetPort());

        File pFile = new File(pFolder, sPath);
        if (!pFile.isFile()) {
            pExchange.sendResponseHeaders(404, -1);
            pExchange.close();
            return;
        }
        long iLength = pFile.length();
        long iStart = 0;
        long iEnd = iLength - 1;
        int iCode = 200;
        if (sRange != null) {
            Matcher pMatcher = pRangePattern.matcher(sRange);
            if (pMatcher.matches()) {
                iStart = Long.parseLong(pMatcher.group(1));
                if (!pMatcher.group(2).isEmpty()) {
                    iEnd = Math.min(iEnd, Long.parseLong(pMatcher.group(2)));
                }
            }
            if (!pMatcher.matches() || iStart >= iLength || iEnd < iStart) {
                pExchange.getResponseHeaders().set("Content-Range", "bytes */" + iLength);
                pExchange.sendResponseHeaders(416, -1);
                pExchange.close();
                return;
            }
            iCode = 206;
            pExchange.getResponseHeaders().set("Content-Range", "bytes " + iStart + "-" + iEnd + "/" + iLength);
        }

        long iCount = iEnd - iStart + 1;
        // A length of 0 would mean chunked; -1 sends no body.
        pExchange.sendResponseHeaders(iCode, iCount > 0 ? iCount : -1);
        try (RandomAccessFile pInput = new RandomAccessFile(pFile, "r"); OutputStream pOutput = pExchange.getResponseBody()) {
            pInput.seek(iStart);
            byte[] aBuffer = new byte[65536];
            while (iCount > 0) {
                int iRead = pInput.read(aBuffer, 0, (int) Math.min(aBuffer.length, iCount));
                if (iRead < 0) {
                    break;
                }
                pOutput.write(aBuffer, 0, iRead);
                iCount -= iRead;
            }
        }
        pExchange.close();
    }

    public static void main(String[] args) throws IOException {
        ContentServer pServer = new ContentServer(new File(args[0]), Integer.parseInt(args[1]));
        System.out.println("Serving " + args[0] + " on http://127.0.0.1:" + pServer.GetPort() + "/");
    }
}
