/*
 * Holds the words the game shows as static strings, and fills a Menu with the info and help pages.
 * addLine adds one row as given, while addText breaks a paragraph into rows that fit the play
 * area's width.
 */
package Astro3003;

/**
 * Every word the game shows, in Spanish like the game's own messages.
 */
public final class Texts {
   static String stage = "Fase";
   static String clearedLabel = "superada";
   static String gameOverLabel = "Fin del juego";
   static String endLabel = "Fin";
   static String continueLabel = "Continuar";
   static String newGameLabel = "Nuevo juego";
   static String selectStageLabel = "Elegir fase";
   static String aboutLabel = "Acerca de";
   static String musicLabel = "Música";
   static String soundLabel = "Sonido";
   static String helpLabel = "Ayuda";
   static String infoLabel = "Información";
   static String exitLabel = "Salir";
   static String retryLabel = "Reintentar";
   static String quitLabel = "Abandonar";

   /**
    * Only adds rows: the caller begins the menu before and opens it after, as RulesTest does with
    * begin, fillHelp and show. Style 17 is Graphics.HCENTER | Graphics.TOP with bit 256 clear, so
    * each row is centred in the default font.
    */
   static void fillInfo(Menu menu) {
      menu.addLine(17, "Juego de plataformas");
      menu.addLine(17, "Versión " + Game.version);
      // One space gives a blank row between the heading and the paragraph.
      menu.addLine(17, " ");
      menu.addText(17, "Un astronauta baja de su nave y recorre cada fase: recoge todos los objetos, abre la puerta y sal por ella.");
   }
   static void fillHelp(Menu menu) {
      menu.addText(17, "4 y 6 o izquierda y derecha: andar.");
      menu.addText(17, "2 o arriba: saltar o subir la escalera. 1 y 3: saltar hacia un lado.");
      menu.addText(17, "8 o abajo: bajar la escalera.");
      menu.addText(17, "5, fuego o tecla derecha: usar la ayuda que llevas.");
      menu.addText(17, "0, *, # o tecla izquierda: pausa.");
      menu.addLine(17, " ");
      menu.addText(17, "Recoge todos los objetos: la puerta se abre y la salida queda libre. Los enemigos y las trampas quitan vidas.");
      menu.addText(17, "Disparo y bomba: acaban con un enemigo. Taladro: rompe los bloques de delante. Propulsor: vuela mientras dura el indicador. Vida: una vida más.");
   }
}
