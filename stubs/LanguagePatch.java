/**
 * Stand-in for the operator language patches: a patch would be a resource "/patch__" + lang that
 * changes texts after the language is chosen. None is shipped, so exists() is false and apply()
 * changes nothing.
 */
public final class LanguagePatch {

  /** The patch resource looked for by the last exists() call. */
  public static String file;

  /** True only when the patch resource for lang is present. */
  public static boolean exists(String lang) {
    file = "/patch__" + lang;
    return ResourceLoader.open(file) != null;
  }

  /** Would apply the patch read from reader; the stand-in leaves the texts as they are. */
  public static void apply(DataReader reader, String lang) {
  }
}
