/*
 * Gives each page text in English when the locale's language is "en" and in Russian for every
 * other locale.
 */
package mytest;

import java.util.Locale;

/** The page texts: English for an English locale, otherwise Russian as on the main page. */
public class internat {
  private static String t(Locale l, String ru, String en) {
    // Only the language code is compared, so en_US and en_GB both get English and any other
    // language, such as de, gets Russian.
    return "en".equals(l.getLanguage()) ? en : ru;
  }

  public String erRun(Locale l) { return t(l, "Ошибка", "Error"); }
  public String nonNameE(Locale l) { return t(l, "Не выбрано название.", "No name selected."); }
  public String returnMainPage(Locale l) { return t(l, "На главную страницу", "Back to the main page"); }
  /**
   * The entity &nbsp; is part of the text, so callers must write it as raw HTML, as AllServlet
   * does.
   */
  public String head(Locale l) { return t(l, "Торговая компания -&nbsp; ПЛАНЕТА.", "Trading company -&nbsp; PLANETA."); }
  public String editt(Locale l) { return t(l, "Редактирование", "Editing"); }
  public String namee(Locale l) { return t(l, "Название", "Name"); }
  public String pricee(Locale l) { return t(l, "Цена", "Price"); }
  public String kolll(Locale l) { return t(l, "Количество", "Quantity"); }
  public String countt(Locale l) { return t(l, "Измерение", "Unit"); }
  public String editButt(Locale l) { return t(l, "Сохранить", "Save"); }
  public String remBut(Locale l) { return t(l, "Удалить", "Delete"); }
  public String allData(Locale l) { return t(l, "Загрузить все данные", "Load all data"); }
}
