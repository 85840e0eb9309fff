/*
 * Picks the language for a set of built-in user-facing texts and returns each text in that
 * language. A manual choice is stored as a language code in a private SharedPreferences file.
 * code() resolves the language on every call: the saved code comes first, then the device locale
 * if it is supported, then Spanish. Every text function calls code() each time instead of caching
 * it, so a choice made with set() applies from the next call on. Spanish has no branch of its own,
 * so "es" and any other unmatched code reach each `else` branch.
 */
package com.pellavio

import android.content.Context
import android.content.SharedPreferences
import java.util.Locale

/**
 * Idioma alternativo de ZYRO. Por defecto manda el del SO; si el usuario elige uno,
 * se guarda a mano y se usa en vez del del SO.
 */
object Lang {
    /**
     * The preference file is separate from any other preferences, so only this object reads or
     * writes the language key.
     */
    private const val PREF = "zyro_lang"
    private const val KEY = "lang"

    /** Idiomas que ZYRO sabe traducir (el español es la base y el fallback). */
    val SUPPORTED = listOf("es", "en", "fr", "nl", "pt", "it", "pl", "tr", "ar", "ja", "de", "sq", "ru", "ko", "zh", "uk")

    /**
     * The file is opened again on each call. MODE_PRIVATE keeps it readable only by this app.
     */
    private fun prefs(ctx: Context): SharedPreferences =
        ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE)

    /** Idioma guardado a mano, o null si se sigue el del sistema. */
    fun saved(ctx: Context): String? =
        prefs(ctx).getString(KEY, null)?.takeIf { it in SUPPORTED }

    /** Guarda el idioma elegido; los códigos no soportados se ignoran. */
    fun set(ctx: Context, code: String) {
        // An unsupported code is dropped silently, and the earlier choice stays in place. apply()
        // writes to disk in the background but updates the in-memory values at once, so a code()
        // call made straight after already sees the new value.
        if (code in SUPPORTED) prefs(ctx).edit().putString(KEY, code).apply()
    }

    /** Código de idioma efectivo: el elegido a mano, o el del SO si está soportado. */
    fun code(ctx: Context): String {
        // saved() returns null for a stored value that is no longer in SUPPORTED. That case falls
        // through to the device language as if nothing had been chosen.
        val s = saved(ctx)
        if (s != null) return s
        // Only the language part of the locale is compared, so region variants share one set of
        // texts: pt-BR and pt-PT both give "pt", and de-AT gives "de".
        val os = Locale.getDefault().language
        // A device language with no translation, such as "sv", resolves to "es".
        return if (os in SUPPORTED) os else "es"
    }

    /** "Esperando mensajes" en el idioma elegido. */
    fun waiting(ctx: Context): String = when (code(ctx)) {
        "en" -> "Waiting for messages"
        "fr" -> "En attente de messages"
        "nl" -> "Wachten op berichten"
        "pt" -> "Esperando mensagens"
        "it" -> "In attesa di messaggi"
        "pl" -> "Oczekiwanie na wiadomości"
        "tr" -> "Mesajlar bekleniyor"
        "ar" -> "في انتظار الرسائل"
        "ja" -> "メッセージを待機中"
        "de" -> "Warte auf Nachrichten"
        "sq" -> "Po pret mesazhe"
        "ru" -> "Ожидание сообщений"
        "ko" -> "메시지 대기 중"
        "zh" -> "等待訊息中"
        "uk" -> "Очікування повідомлень"
        else -> "Esperando mensajes"
    }

    /** Contador de mensajes nuevos en el idioma elegido, con las formas de plural de cada idioma. */
    fun newMessages(ctx: Context, count: Int): String = when (code(ctx)) {
        "en" -> if (count <= 1) "You have 1 new message" else "You have $count new messages"
        "fr" -> if (count <= 1) "Vous avez 1 nouveau message" else "Vous avez $count nouveaux messages"
        "nl" -> if (count <= 1) "Je hebt 1 nieuw bericht" else "Je hebt $count nieuwe berichten"
        "pt" -> if (count <= 1) "Você tem 1 mensagem nova" else "Você tem $count mensagens novas"
        "it" -> if (count <= 1) "Hai 1 nuovo messaggio" else "Hai $count nuovi messaggi"
        "pl" -> when {
            // A count of 1 or less always gets the singular text with a literal 1.
            count <= 1 -> "Masz 1 nową wiadomość"
            // This is the Polish form for counts ending in 2 to 4, except those ending in 12 to
            // 14. For 23, 23 % 10 = 3 and 23 % 100 = 23, so this line gives "nowe". For 13 the
            // second test fails and the genitive form is used.
            count % 10 in 2..4 && count % 100 !in 12..14 -> "Masz $count nowe wiadomości"
            else -> "Masz $count nowych wiadomości"
        }
        "tr" -> if (count <= 1) "1 yeni mesajın var" else "$count yeni mesajın var"
        "ar" -> when {
            // A count of 1 or less gets the singular sentence, which shows no number.
            count <= 1 -> "لديك رسالة جديدة"
            // Exactly 2 uses the dual form, which also shows no number.
            count == 2 -> "لديك رسالتان جديدتان"
            // Counts from 3 to 10 take the plural noun. From 11 upward the `else` branch uses the
            // singular noun with the number, so 11 gives the last form.
            count in 3..10 -> "لديك $count رسائل جديدة"
            else -> "لديك $count رسالة جديدة"
        }
        "ja" -> "新着メッセージが${count}件あります"
        "de" -> if (count <= 1) "Du hast 1 neue Nachricht" else "Du hast $count neue Nachrichten"
        "sq" -> if (count <= 1) "Ke 1 mesazh të ri" else "Ke $count mesazhe të reja"
        "ru" -> when {
            // Russian has no shortcut for 1 or less, so the number is always printed. 21 gives 21
            // % 10 = 1 and 21 % 100 = 21, so it takes this singular form. 11 fails the second test
            // and goes to the last branch, as 0 does.
            count % 10 == 1 && count % 100 != 11 -> "У тебя $count новое сообщение"
            // The paucal form covers 22, 33 and 104, but not 12 to 14, because those fail the %
            // 100 test.
            count % 10 in 2..4 && count % 100 !in 12..14 -> "У тебя $count новых сообщения"
            else -> "У тебя $count новых сообщений"
        }
        "ko" -> "새 메시지가 ${count}개 있어요"
        "zh" -> "你有 $count 則新訊息"
        "uk" -> when {
            // Ukrainian uses the same three-way split as Russian. 31 takes this form, while 111
            // goes to the last branch because 111 % 100 = 11.
            count % 10 == 1 && count % 100 != 11 -> "У тебе $count нове повідомлення"
            // 2, 3, 4 and 42 take this form. 13 takes the genitive plural form.
            count % 10 in 2..4 && count % 100 !in 12..14 -> "У тебе $count нові повідомлення"
            else -> "У тебе $count нових повідомлень"
        }
        else -> if (count <= 1) "Tenés 1 mensaje nuevo" else "Tenés $count mensajes nuevos"
    }

    /**
     * This returns the short "background connection" label. Spanish is returned for "es" and for
     * any code without its own branch.
     */
    fun channelService(ctx: Context): String = when (code(ctx)) {
        "en" -> "Background connection"
        "fr" -> "Connexion en arrière-plan"
        "nl" -> "Verbinding op de achtergrond"
        "pt" -> "Conexão em segundo plano"
        "it" -> "Connessione in background"
        "pl" -> "Połączenie w tle"
        "tr" -> "Arka plan bağlantısı"
        "ar" -> "الاتصال في الخلفية"
        "ja" -> "バックグラウンド接続"
        "de" -> "Verbindung im Hintergrund"
        "sq" -> "Lidhja në sfond"
        "ru" -> "Фоновое соединение"
        "ko" -> "백그라운드 연결"
        "zh" -> "背景連線"
        "uk" -> "Фонове з’єднання"
        else -> "Conexión en segundo plano"
    }

    /**
     * This is the longer text that goes with the background-connection label. It says the fixed
     * notification can be turned off without losing alerts.
     */
    fun channelServiceDesc(ctx: Context): String = when (code(ctx)) {
        "en" -> "Fixed notification that Android requires while the app waits for messages. It can be turned off without losing alerts."
        "fr" -> "Notification fixe qu'Android exige pendant que l'app attend des messages. On peut la désactiver sans perdre les alertes."
        "nl" -> "Vaste melding die Android verplicht stelt terwijl de app op berichten wacht. Je kunt hem uitzetten zonder meldingen te missen."
        "pt" -> "Notificação fixa que o Android exige enquanto o app espera mensagens. Pode ser desligada sem perder os avisos."
        "it" -> "Notifica fissa richiesta da Android mentre l'app aspetta messaggi. Si può disattivare senza perdere gli avvisi."
        "pl" -> "Stałe powiadomienie wymagane przez Androida, gdy aplikacja czeka na wiadomości. Można je wyłączyć bez utraty powiadomień."
        "tr" -> "Uygulama mesaj beklerken Android'in zorunlu kıldığı sabit bildirim. Bildirimleri kaybetmeden kapatılabilir."
        "ar" -> "إشعار ثابت يفرضه أندرويد بينما ينتظر التطبيق الرسائل. يمكن إيقافه دون فقدان التنبيهات."
        "ja" -> "アプリがメッセージを待つ間、Androidが必須とする固定通知です。オフにしても通知は届きます。"
        "de" -> "Feste Benachrichtigung, die Android verlangt, solange die App auf Nachrichten wartet. Sie kann ausgeschaltet werden, ohne Benachrichtigungen zu verpassen."
        "sq" -> "Njoftim i fiksuar që kërkon Android ndërsa aplikacioni pret mesazhe. Mund të çaktivizohet pa humbur njoftimet."
        "ru" -> "Постоянное уведомление, которого требует Android, пока приложение ждёт сообщений. Его можно отключить, не теряя оповещений."
        "ko" -> "앱이 메시지를 기다리는 동안 Android가 요구하는 고정 알림이에요. 꺼도 알림은 계속 도착해요."
        "zh" -> "應用程式等待訊息時 Android 要求顯示的固定通知。關閉後仍會收到通知。"
        "uk" -> "Постійне сповіщення, якого вимагає Android, поки застосунок чекає повідомлень. Його можна вимкнути, не втрачаючи сповіщень."
        else -> "Notificación fija que Android exige mientras la app espera mensajes. Se puede apagar sin perder los avisos."
    }

    /**
     * The "incoming call" text follows the same lookup as the others, keyed by the result of
     * code().
     */
    fun incomingCall(ctx: Context): String = when (code(ctx)) {
        "en" -> "Incoming call"
        "fr" -> "Appel entrant"
        "nl" -> "Inkomend gesprek"
        "pt" -> "Chamada recebida"
        "it" -> "Chiamata in arrivo"
        "pl" -> "Połączenie przychodzące"
        "tr" -> "Gelen arama"
        "ar" -> "مكالمة واردة"
        "ja" -> "着信"
        "de" -> "Eingehender Anruf"
        "sq" -> "Thirrje hyrëse"
        "ru" -> "Входящий звонок"
        "ko" -> "수신 전화"
        "zh" -> "來電"
        "uk" -> "Вхідний дзвінок"
        else -> "Llamada entrante"
    }

    /**
     * This returns the plural "calls" label, resolved the same way.
     */
    fun channelCalls(ctx: Context): String = when (code(ctx)) {
        "en" -> "Calls"
        "fr" -> "Appels"
        "nl" -> "Gesprekken"
        "pt" -> "Chamadas"
        "it" -> "Chiamate"
        "pl" -> "Połączenia"
        "tr" -> "Aramalar"
        "ar" -> "المكالمات"
        "ja" -> "通話"
        "de" -> "Anrufe"
        "sq" -> "Thirrjet"
        "ru" -> "Звонки"
        "ko" -> "통화"
        "zh" -> "通話"
        "uk" -> "Дзвінки"
        else -> "Llamadas"
    }

    /**
     * This returns the plural "new messages" label. Unlike newMessages(), it takes no count.
     */
    fun channelMessages(ctx: Context): String = when (code(ctx)) {
        "en" -> "New messages"
        "fr" -> "Nouveaux messages"
        "nl" -> "Nieuwe berichten"
        "pt" -> "Mensagens novas"
        "it" -> "Nuovi messaggi"
        "pl" -> "Nowe wiadomości"
        "tr" -> "Yeni mesajlar"
        "ar" -> "رسائل جديدة"
        "ja" -> "新着メッセージ"
        "de" -> "Neue Nachrichten"
        "sq" -> "Mesazhe të rinj"
        "ru" -> "Новые сообщения"
        "ko" -> "새 메시지"
        "zh" -> "新訊息"
        "uk" -> "Нові повідомлення"
        else -> "Mensajes nuevos"
    }

    /**
     * The text says that message alerts show neither the sender nor the content.
     */
    fun channelMessagesDesc(ctx: Context): String = when (code(ctx)) {
        "en" -> "Alert that messages arrived (it does not show who from or what they say)"
        "fr" -> "Alerte indiquant que des messages sont arrivés (n'affiche ni l'expéditeur ni le contenu)"
        "nl" -> "Melding dat er berichten zijn (toont niet van wie of wat erin staat)"
        "pt" -> "Aviso de que chegaram mensagens (não mostra de quem nem o que dizem)"
        "it" -> "Avviso che sono arrivati messaggi (non mostra da chi né cosa dicono)"
        "pl" -> "Informacja o nowych wiadomościach (nie pokazuje od kogo ani co zawierają)"
        "tr" -> "Mesaj geldiğini bildirir (kimden geldiğini ya da ne yazdığını göstermez)"
        "ar" -> "تنبيه بوصول رسائل (لا يعرض المرسل ولا المحتوى)"
        "ja" -> "メッセージが届いたことをお知らせします（送信者や内容は表示しません）"
        "de" -> "Hinweis, dass Nachrichten angekommen sind (zeigt weder Absender noch Inhalt)"
        "sq" -> "Njoftim se kanë mbërritur mesazhe (nuk tregon nga kush janë as çfarë thonë)"
        "ru" -> "Оповещение о новых сообщениях (не показывает, от кого они и что в них)"
        "ko" -> "메시지가 도착했음을 알려 줘요 (보낸 사람과 내용은 표시하지 않아요)"
        "zh" -> "通知你收到了訊息（不顯示寄件者與內容）"
        "uk" -> "Сповіщення про нові повідомлення (не показує, від кого вони й що в них)"
        else -> "Aviso de que llegaron mensajes (no muestra quién ni qué dicen)"
    }

    /** Título del selector de fotos. */
    fun choosePhotoTitle(ctx: Context): String = when (code(ctx)) {
        "en" -> "Choose a photo"
        "fr" -> "Choisir une photo"
        "nl" -> "Kies een foto"
        "pt" -> "Escolher foto"
        "it" -> "Scegli una foto"
        "pl" -> "Wybierz zdjęcie"
        "tr" -> "Fotoğraf seç"
        "ar" -> "اختر صورة"
        "ja" -> "写真を選択"
        "de" -> "Foto auswählen"
        "sq" -> "Zgjidh një foto"
        "ru" -> "Выбери фото"
        "ko" -> "사진 선택"
        "zh" -> "選擇照片"
        "uk" -> "Обери фото"
        else -> "Elegir foto"
    }
}
