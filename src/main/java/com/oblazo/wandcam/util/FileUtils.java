/*
 * Builds the app's storage paths and wraps small file-system tasks. Every directory getter nests
 * under getAppDir and creates its directory on demand. Most other helpers swallow exceptions and
 * report failure only through a false return or an empty or partial result.
 */
package com.oblazo.wandcam.util;

import android.content.Context;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;

import com.oblazo.wandcam.app.AppState;

public class FileUtils {

    public static String getAppDir ()
    {
        String result = AppState.externalStorageDir + "/" + AppState.appTag;
        ensureDir(result);
        return result;
    }

    public static String getCurrentDir() {
        // Lives inside the templates directory, so one call can create the app, templates and
        // _current directories in turn.
        String result = getTemplatesDir() + "/_current";
        ensureDir(result);
        return result;
    }

    public static String getFontsDir ()
    {
        String result = getAppDir() + "/fonts";
        ensureDir (result);
        return result;
    }

    public static String getTempDir () {
        String result = getAppDir() + "/temp";
        ensureDir (result);
        return result;
    }

    public static String getTemplatesDir ()
    {
        String result = getAppDir() + "/templates";
        ensureDir (result);
        return result;
    }

    /**
     * Each line read gets a trailing newline, so a file ending without one still gains one; on an
     * error the stack trace is printed and the lines read so far are returned.
     */
    public static String readFile (String path) {
        String result = "";
        try (BufferedReader reader = new BufferedReader (new InputStreamReader(new FileInputStream (new File(path))))) {
            String line;
            while ((line = reader.readLine()) != null)
                result += line + "\n";
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return result;
    }

    public static String stripExtension (String str)
    {
        // Cuts at the last dot only when the first dot is past index 0: "a.b.txt" gives "a.b",
        // while ".cfg" and "name" come back unchanged.
        return str.indexOf(".") > 0 ? str.substring(0, str.lastIndexOf(".")) : str;
    }

    public static void ensureDir (String path)
    {
        File dir = new File(path);
        if (!dir.exists())
            dir.mkdirs();
    }

    public static void clearDir (String dir)
    {
        try {
            File file = new File(dir);
            // list returns null when dir is not a readable directory, and the resulting exception
            // is swallowed; only direct children are deleted, and File.delete leaves non-empty
            // subdirectories in place.
            String[] children = file.list();
            for (int i = 0; i < children.length; i++) {
                new File(file, children[i]).delete();
            }
        } catch (Exception ex) { }
    }

    public static void deleteFile (String path)
    {
        try {
            new File(path).delete();
        } catch (Exception ex) { }
    }

    public static boolean fileExists (String path)
    {
        return new File(path).exists();
    }

    public static boolean canCreateFile (String path)
    {
        boolean result = false;
        File file = new File(path);
        try {
            // result is true unless createNewFile throws IOException; an existing file makes
            // createNewFile return false, which still counts as true and leaves that file
            // untouched.
            if (file.createNewFile())
                file.delete();
            result = true;
        } catch (IOException ioex) { }
        return result;
    }

    public static boolean copyFile (String in, String out)
    {
        boolean result = false;
        try (InputStream fin = new FileInputStream(in); OutputStream fout = new FileOutputStream(out)) {
            byte[] buf = new byte[1024];
            int len;
            // Copies in 1024-byte chunks until read returns -1 or 0; an exception while opening or
            // copying leaves the result false.
            while((len = fin.read(buf)) > 0)
                fout.write(buf, 0, len);
            result = true;
        } catch (Exception ex) { }
        return result;
    }

    public static boolean writeFile (String value, String path)
    {
        // FileWriter truncates an existing file and writes the text in the platform default
        // charset.
        try (BufferedWriter out = new BufferedWriter(new FileWriter(path))) {
            out.write(value);
            out.flush();
            return true;
        } catch (Exception ex) { }

        return  false;
    }

    public static void deleteMatching (String dir, String value)
    {
        try {
            File file = new File(dir);
            String[] children = file.list();
            for (int i = 0; i < children.length; i++) {
                File child = new File(file, children[i]);
                // Matches a substring anywhere in the name, so value "tmp" deletes both "tmp.jpg"
                // and "a_tmp_b.png"; matching subdirectories are deleted only if empty.
                if (child.getName().contains(value))
                    child.delete();
            }
        } catch (Exception ex) { }
    }

    public static boolean copyStream (InputStream in, String out)
    {
        boolean result = false;
        // The caller's stream is closed here, also on failure, so it can't be reused.
        try (InputStream input = in; OutputStream fout = new FileOutputStream(out)) {
            byte[] buf = new byte[1024];
            int len;
            while((len = input.read(buf)) > 0)
                fout.write(buf, 0, len);
            result = true;
        } catch (Exception ex) { }
        return result;
    }

    public static boolean copyRawResource (Context context, int resource, String dest)
    {
        // openRawResource runs outside any try, so a bad resource id throws
        // Resources.NotFoundException to the caller instead of returning false.
        InputStream in = context.getResources().openRawResource(resource);
        return copyStream(in, dest);
    }

    public static String readRawResource (Context context, int resource)
    {
        String result = "";
        try (BufferedReader reader = new BufferedReader (new InputStreamReader(context.getResources().openRawResource(resource)))) {
            String line;
            while ((line = reader.readLine()) != null)
                result += line + "\n";
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return result;
    }

    public static boolean renameFile (String dir, String oldName, String newName)
    {
        File fa = new File(dir, oldName);
        File fb = new File(dir, newName);
        return fa.renameTo(fb);
    }

}
