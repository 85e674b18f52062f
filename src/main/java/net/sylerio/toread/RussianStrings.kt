/*
 * Supplies the Russian text for the app by overriding AppStrings with fixed labels and with
 * functions that build messages from titles, counts, paths and enum values. The labels are plain
 * string literals, so this singleton holds no mutable state and its members can be read in any
 * order. Message functions either interpolate their arguments into one template or choose between
 * two sentences depending on whether a title is present. Code that depends only on AppStrings can
 * use this object in place of another language's strings without changes.
 */
package net.sylerio.toread

import kotlin.math.roundToInt
import net.sylerio.toread.storage.BookReadingStatus

/**
 * As an object it has exactly one instance, and each override is fixed when the class is
 * initialised, so repeated reads return the same text.
 */
object RussianStrings : AppStrings() {
    override val appName = "Читать"
    override val loadingOpeningBook = "Открываем книгу"
    override val scanning = "Сканируем..."
    override val scanningDownloads = "Сканируем Загрузки..."
    override val undo = "Отменить"
    override val retry = "Повторить"
    override val done = "Готово"
    override val libraryError = "Ошибка библиотеки"
    override val couldNotOpenLibrary = "Не удалось открыть библиотеку."
    override val couldNotLoadLibrary = "Не удалось загрузить библиотеку."
    override val couldNotOpenBook = "Не удалось открыть книгу."
    override val couldNotUpdateBook = "Не удалось обновить книгу."
    override val bookFileNotAvailable = "Файл книги недоступен."
    override val scanFailed = "Сканирование не удалось."
    override val searchFailed = "Поиск не удался."
    override val libraryRescanFailed = "Повторное сканирование библиотеки не удалось."
    override val rescanningLibrary = "Пересканируем библиотеку..."
    override val theme = "Тема"
    override val themeLight = "светлая"
    override val themeDark = "темная"
    override val themeSystem = "системная"
    override val libraryOptions = "Параметры библиотеки"
    override val scanDownloadsAutomatically = "Автоматически сканировать Загрузки"
    override val locale = "Локализация"
    override val systemLocale = "Системная"
    override val scanFolder = "Сканировать папку"
    override val chooseLibraryFilter = "Выбрать фильтр библиотеки"
    override val searchLibrary = "Поиск"
    override val closeSearch = "Закрыть поиск"
    override val clearSearch = "Очистить поиск"
    override val noMatches = "Ничего не найдено"
    override val scanFolderOrChooseFilter = "Просканируйте папку или выберите другой фильтр библиотеки."
    override val favorite = "Избранное"
    override val unknownAuthor = "Автор неизвестен"
    override val noMetadata = "Нет метаданных"
    override val lastReadPrefix = "Читали"
    override val open = "Открыть"
    override val markAsRead = "Отметить прочитанной"
    override val markAsUnread = "Отметить непрочитанной"
    override val markToRead = "Отложить к чтению"
    override val removeToRead = "Убрать из отложенного"
    override val removeMarks = "Снять отметки"
    override val notInterested = "Не интересно"
    override val clearMarks = "Очистить отметки"
    override val addFavorite = "Добавить в избранное"
    override val removeFavorite = "Убрать из избранного"
    override val delete = "Удалить"
    override val filterReadingNow = "Сейчас читаю"
    override val filterRecentlyAdded = "Недавно добавленные"
    override val filterMyLibrary = "Моя библиотека"
    override val filterToRead = "К чтению"
    override val filterRead = "Прочитанные"
    override val scan = "Сканирование"
    override val rootFolder = "Корневая папка"
    override val choose = "Выбрать"
    override val logPrefix = "Лог"
    override val bookInfo = "Информация о книге"
    override val back = "Назад"
    override val backToLibrary = "Вернуться в библиотеку"
    override val backToReader = "Вернуться к чтению"
    override val titleInfo = "Описание"
    override val title = "Название"
    override val authors = "Авторы"
    override val language = "Язык"
    override val date = "Дата"
    override val genres = "Жанры"
    /**
     * The text means the book's original language, so this label belongs next to the translator
     * field in book details and is not about where a file came from.
     */
    override val source = "Исходный язык"
    override val translator = "Переводчик"
    override val notSpecified = "Не указано"
    override val statistics = "Статистика"
    override val words = "Слова"
    override val sections = "Разделы"
    override val images = "Иллюстрации"
    override val lastReadingPosition = "Последняя позиция чтения"
    override val noSavedPosition = "Позиция не сохранена"
    override val listItem = "Элемент списка"
    override val scrollOffset = "Смещение прокрутки"
    override val bookmarks = "Закладки"
    override val bookmark = "Закладка"
    override val noBookmarks = "Закладок нет"
    override val notes = "Заметки"
    override val noNotes = "Заметок нет"
    override val loading = "Загрузка..."
    override val noImage = "Нет изображения"
    override val contents = "Содержание"
    /**
     * This is the same text as theme, but it is a separate override so the reader's label can
     * differ from the app-wide one without affecting it.
     */
    override val readerTheme = "Тема"
    override val readAloud = "Читать вслух"
    override val readerMenu = "Меню чтения"
    override val info = "Информация..."
    override val share = "Поделиться"
    override val viewFile = "Показать файл"
    override val previousSentence = "Предыдущее предложение"
    override val stopReading = "Остановить чтение"
    override val startReading = "Начать чтение"
    override val nextSentence = "Следующее предложение"
    override val readAloudSettings = "Настройки чтения вслух"
    override val ttsEngine = "Движок TTS"
    override val systemDefault = "Системный по умолчанию"
    override val offlineVoice = "Офлайн-голос"
    override val autoRussian = "Авто: русский"
    override val loadingVoices = "Загружаем голоса..."
    override val imageCopied = "Изображение скопировано"
    override val copyFailed = "Не удалось скопировать"
    override val zoomIn = "Увеличить"
    override val zoomOut = "Уменьшить"
    override val copyImage = "Скопировать изображение"
    override val chooseLibraryFolder = "Выберите папку библиотеки"
    override val chooseFolder = "Выбрать папку"
    override val selectedFolder = "Выбранная папка"
    override val scanLibrary = "Сканировать библиотеку"
    override val addToLibrary = "Добавить в библиотеку"
    override val downloads = "Загрузки"
    override val otherFolder = "Другая папка..."
    override val play = "Пуск"
    override val stop = "Стоп"
    /**
     * This matches back word for word; the two stay independent overrides so playback navigation
     * and screen navigation can be worded differently.
     */
    override val previous = "Назад"
    override val next = "Вперед"
    override val readingInBackground = "Чтение в фоне"
    override val shareBook = "Поделиться книгой"
    override val couldNotLoadAndroidTtsEngines = "Не удалось загрузить Android TTS-движки."
    override val couldNotLoadSelectedTtsVoices =
        "Не удалось загрузить голоса для выбранного TTS-движка."
    override val noOfflineVoices = "Выбранный TTS-движок не сообщил об офлайн-голосах."

    override fun appVersion(version: String): String =
        "Версия $version"

    /**
     * Uses the theme label above as a prefix, then a colon and whatever localizedName() returns
     * for the mode, so a change to theme also changes this message.
     */
    override fun themeChanged(mode: ThemeMode): String =
        "$theme: ${mode.localizedName()}"

    override fun removed(title: String): String =
        "Удалено: $title."

    override fun restored(title: String): String =
        "Восстановлено: $title."

    override fun couldNotRemove(title: String): String =
        "Не удалось удалить: $title."

    override fun couldNotOpen(displayName: String): String =
        "Не удалось открыть $displayName."

    override fun couldNotReopenLastBook(): String =
        "Не удалось открыть последнюю книгу."

    /**
     * Counts are inserted as given and not checked; scanReport(10, 7, 2, 1) gives "Проверено: 10,
     * импортировано: 7, пропущено: 2, ошибок: 1." with a final period.
     */
    override fun scanReport(scanned: Int, imported: Int, skipped: Int, failed: Int): String =
        "Проверено: $scanned, импортировано: $imported, пропущено: $skipped, ошибок: $failed."

    override fun rescanReport(scanned: Int, updated: Int, failed: Int): String =
        "Пересканировано: $scanned, обновлено: $updated, ошибок: $failed."

    /**
     * The message is assembled in pieces so the file name can be left out.
     */
    override fun checkingFile(
        currentFile: String?,
        scanned: Int,
        imported: Int,
        skipped: Int,
        failed: Int
    ): String = buildString {
        append("Проверяем")
        // A null or blank name such as "   " is dropped, so checkingFile(null, 3, 1, 0, 0) reads
        // "Проверяем. Найдено поддерживаемых файлов: 3, импортировано: 1, пропущено: 0, ошибок:
        // 0."
        currentFile?.takeIf { it.isNotBlank() }?.let { append(" $it") }
        append(". Найдено поддерживаемых файлов: $scanned")
        append(", импортировано: $imported")
        append(", пропущено: $skipped")
        append(", ошибок: $failed.")
    }

    /**
     * Unlike scanReport and rescanReport, this template has no final period, so it can be placed
     * inside a longer line.
     */
    override fun importedSkippedFailed(imported: Int, skipped: Int, failed: Int): String =
        "Импортировано: $imported, пропущено: $skipped, ошибок: $failed"

    override fun scannedBooks(scanned: Int): String =
        "Просканировано книг: $scanned"

    /**
     * The percentage is not derived from scanned and total here, so the caller must keep the three
     * numbers consistent; (25, 100, 25) gives "Просканировано 25 из 100, готово 25%".
     */
    override fun scannedProgress(scanned: Int, total: Int, percent: Int): String =
        "Просканировано $scanned из $total, готово $percent%"

    /**
     * lowercase() uses locale-independent rules, and Cyrillic is lowered normally, so the label
     * "Моя библиотека" produces "Нет книг: моя библиотека".
     */
    override fun noBooksIn(filterLabel: String): String =
        "Нет книг: ${filterLabel.lowercase()}"

    override fun bookMenuFor(title: String): String =
        "Меню книги: $title"

    /**
     * A null title selects the shorter sentence without a colon, which suits actions that were
     * applied without naming one book; the other nullable-title messages below follow the same
     * pattern.
     */
    override fun markedAsRead(title: String?): String =
        title?.let { "Отмечено как прочитанное: $it." } ?: "Отмечено как прочитанное."

    override fun markedAsUnread(title: String): String =
        "Отмечено как непрочитанное: $title."

    override fun markedToRead(title: String?): String =
        title?.let { "Отложено к чтению: $it." } ?: "Отложено к чтению."

    override fun markedNotInterested(title: String?): String =
        title?.let { "Отмечено как неинтересное: $it." } ?: "Отмечено как неинтересное."

    /**
     * The fallback puts the words in a different order from the titled form, so the two branches
     * cannot be derived from each other by trimming the title.
     */
    override fun removedMarks(title: String?): String =
        title?.let { "Сняты отметки: $it." } ?: "Отметки сняты."

    override fun addedToFavorites(title: String?): String =
        title?.let { "Добавлено в избранное: $it." } ?: "Добавлено в избранное."

    override fun removedFromFavorites(title: String?): String =
        title?.let { "Убрано из избранного: $it." } ?: "Убрано из избранного."

    override fun couldNotUpdate(title: String): String =
        "Не удалось обновить: $title."

    override fun shareOpened(): String =
        "Открыто окно отправки."

    override fun couldNotShareBook(): String =
        "Не удалось поделиться книгой."

    override fun openedFileLocation(): String =
        "Расположение файла открыто."

    override fun couldNotOpenFileLocation(): String =
        "Не удалось открыть расположение файла."

    /**
     * The path is inserted unchanged into the middle of the sentence, so long paths make the whole
     * message longer.
     */
    override fun allFilesAccessRequired(path: String): String =
        "Для сканирования $path нужен доступ ко всем файлам."

    override fun couldNotRead(name: String): String =
        "Не удалось прочитать $name"

    /**
     * The progress is a fraction that is scaled to a percentage and rounded to the nearest
     * integer: 0.456 becomes 45.6 and then "Прогресс 46%". A null value gives the "not recorded"
     * text and not 0%.
     */
    override fun progressLabel(progress: Double?): String =
        progress?.let { "Прогресс ${(it * 100).roundToInt()}%" } ?: "Прогресс не записан"

    /**
     * The when has no else branch, so it must cover every language; adding a language constant
     * stops this from compiling until a branch is added.
     */
    override fun appLanguageName(language: AppLanguage): String =
        when (language) {
            AppLanguage.English -> "Английский"
            AppLanguage.Russian -> "Русский"
        }

    /**
     * The index is zero-based and shown one-based, so index 0 produces "Раздел 1" for a section
     * that has no title of its own.
     */
    override fun sectionFallback(index: Int): String =
        "Раздел ${index + 1}"

    /**
     * All five statuses are handled without else, so a new status needs a branch here.
     * NOT_INTERESTED reuses the same text as the notInterested action label.
     */
    override fun readingStatus(status: BookReadingStatus): String =
        when (status) {
            BookReadingStatus.NEW -> "Новая"
            BookReadingStatus.TO_READ -> "К чтению"
            BookReadingStatus.READING -> "Читаю"
            BookReadingStatus.READ -> "Прочитана"
            BookReadingStatus.NOT_INTERESTED -> "Не интересно"
        }
}
