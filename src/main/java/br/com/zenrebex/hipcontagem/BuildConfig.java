package br.com.zenrebex.hipcontagem;

/**
 * Classe que contem os dados de configuração da compilação.
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "br.com.zenrebex.hipcontagem";
  public static final String BUILD_TYPE = "release";

  // Nome da versão do aplicativo.
  public static final String VERSION_NAME = "3.5.0.1";

  public static final int VERSION_CODE = 100;
}
