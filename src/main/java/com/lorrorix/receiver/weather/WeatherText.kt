/*
 * Turns weather readings into display text in Simplified Chinese, Traditional Chinese or English.
 * lang reads the locale, and t uses it to pick one of three strings, so every label follows the
 * current default locale at call time. Numeric readings are bucketed by threshold chains. aqiLevel
 * feeds aqiLabel, aqiAdvice and the AQI_COLORS index.
 */
package com.lorrorix.receiver.weather

import java.util.Locale

/**
 * 天气文案的多语言表达。zh-TW / zh-HK / zh-MO 及 Hant 脚本走繁体，其它中文走简体，非中文走英文。
 *
 * 这里集中放天气类型、AQI 等级文案、风向换算、月相一类逻辑。
 */
object WeatherText {
    /**
     * Language codes returned by lang and matched in t, compass and moonName.
     */
    const val SC = 0; const val TC = 1; const val EN = 2
    /**
     * Non-Chinese locales fall to EN first. Hant script or a TW/HK/MO country then gives TC, so
     * zh-CN or bare zh gives SC.
     */
    fun lang(locale: Locale = Locale.getDefault()): Int = when {
        locale.language != "zh" -> EN
        locale.script == "Hant" || locale.country in setOf("TW", "HK", "MO") -> TC
        else -> SC
    }
    /**
     * The default locale is read anew on each call, so nothing is cached between labels.
     */
    fun t(sc: String, tc: String, en: String) = when (lang()) { SC -> sc; TC -> tc; else -> en }

    fun kind(k: Kind, day: Boolean = true): String = when (k) {
        // Only CLEAR uses day, and only in English; both Chinese forms are the same by day and
        // night.
        Kind.CLEAR -> t("晴", "晴", if (day) "Sunny" else "Clear")
        Kind.PARTLY -> t("多云", "多雲", "Partly cloudy")
        Kind.CLOUDY -> t("阴", "陰", "Cloudy")
        Kind.FOG -> t("雾", "霧", "Fog")
        Kind.HAZE -> t("霾", "霾", "Haze")
        Kind.DUST -> t("沙尘", "沙塵", "Dust")
        Kind.DRIZZLE -> t("小雨", "小雨", "Drizzle")
        Kind.RAIN -> t("雨", "雨", "Rain")
        Kind.HEAVY_RAIN -> t("大雨", "大雨", "Heavy rain")
        Kind.THUNDER -> t("雷阵雨", "雷陣雨", "Thunderstorm")
        Kind.SLEET -> t("雨夹雪", "雨夾雪", "Sleet")
        Kind.SNOW -> t("雪", "雪", "Snow")
    }

    fun aqiLabel(aqi: Int): String = when (aqiLevel(aqi)) {
        0 -> t("优", "優", "Good")
        1 -> t("良", "良", "Moderate")
        2 -> t("轻度污染", "輕度污染", "Sensitive")
        3 -> t("中度污染", "中度污染", "Unhealthy")
        4 -> t("重度污染", "重度污染", "Very unhealthy")
        else -> t("严重污染", "嚴重污染", "Hazardous")
    }
    fun aqiAdvice(aqi: Int): String = when (aqiLevel(aqi)) {
        0 -> t("空气很好，适合开窗和户外活动", "空氣很好，適合開窗和戶外活動", "Great air. Open the windows and go outside.")
        1 -> t("空气尚可，极少数敏感人群减少户外活动", "空氣尚可，極少數敏感人群減少戶外活動", "Acceptable. Very sensitive people may limit time outside.")
        2 -> t("敏感人群减少长时间户外活动", "敏感人群減少長時間戶外活動", "Sensitive groups should cut long outdoor activity.")
        3 -> t("减少户外活动，外出戴口罩", "減少戶外活動，外出戴口罩", "Limit outdoor activity and wear a mask.")
        4 -> t("避免户外活动，关好门窗", "避免戶外活動，關好門窗", "Avoid going outside and keep windows shut.")
        else -> t("留在室内，开启空气净化", "留在室內，開啟空氣淨化", "Stay inside and run an air purifier.")
    }

    /**
     * The bounds are strict, so a reading of exactly 3 is Moderate rather than Low.
     */
    fun uvLabel(uv: Double): String = when {
        uv < 3 -> t("弱", "弱", "Low")
        uv < 6 -> t("中等", "中等", "Moderate")
        uv < 8 -> t("强", "強", "High")
        uv < 11 -> t("很强", "很強", "Very high")
        else -> t("极强", "極強", "Extreme")
    }
    /**
     * Unlike uvLabel, everything from 8 up shares one piece of advice.
     */
    fun uvAdvice(uv: Double): String = when {
        uv < 3 -> t("无需特别防护", "無需特別防護", "No protection needed.")
        uv < 6 -> t("外出戴帽子，涂防晒霜", "外出戴帽子，塗防曬霜", "Wear a hat and sunscreen outside.")
        uv < 8 -> t("中午避免长时间日晒", "中午避免長時間日曬", "Avoid long midday sun.")
        else -> t("尽量待在阴凉处", "盡量待在陰涼處", "Stay in the shade as much as you can.")
    }

    /** 8 个方向：N、NE、E... 中文用「北风」风向习惯。角度：0=北，顺时针。 */
    fun compass(deg: Double): String {
        val dirs = when (lang()) {
            SC -> arrayOf("北风", "东北风", "东风", "东南风", "南风", "西南风", "西风", "西北风")
            TC -> arrayOf("北風", "東北風", "東風", "東南風", "南風", "西南風", "西風", "西北風")
            else -> arrayOf("N", "NE", "E", "SE", "S", "SW", "W", "NW")
        }
        val d = 360.0
        // Kotlin's % keeps the dividend's sign, so the value is wrapped twice. For -10: -10
        // becomes 350, and 350/45+0.5 is 8.28, which gives 8 and then 0 (north). Adding 0.5 rounds
        // to the nearest 45° sector, so 22.5° maps to index 1.
        val idx = ((((deg % d) + d) % d) / 45.0 + 0.5).toInt() % 8
        return dirs[idx]
    }

    /**
     * Bands in km/h with exclusive upper bounds.
     */
    fun windLabel(kmh: Double): String = when {
        kmh < 2 -> t("无风", "無風", "Calm")
        kmh < 12 -> t("微风，适合户外", "微風，適合戶外", "Light breeze, nice outside")
        kmh < 29 -> t("和风", "和風", "Moderate breeze")
        kmh < 50 -> t("风较大，注意防风", "風較大，注意防風", "Windy, hold on to your hat")
        kmh < 75 -> t("大风，减少外出", "大風，減少外出", "Gale, stay in if you can")
        else -> t("狂风，注意安全", "狂風，注意安全", "Storm-force wind, take care")
    }

    fun visibilityLabel(km: Double): String = when {
        // Lower bounds are inclusive, so exactly 5 km reads as Good.
        km >= 10 -> t("很好", "很好", "Excellent")
        km >= 5 -> t("良好", "良好", "Good")
        km >= 2 -> t("一般", "一般", "Moderate")
        else -> t("较差，注意交通", "較差，注意交通", "Poor, take care on the road")
    }

    /** 舒适度：取露点简单判定。 */
    fun humidityLabel(dewPoint: Double): String = when {
        dewPoint < 10 -> t("干爽", "乾爽", "Dry")
        dewPoint < 16 -> t("舒适", "舒適", "Comfortable")
        dewPoint < 20 -> t("有点闷", "有點悶", "A bit humid")
        else -> t("闷热", "悶熱", "Muggy")
    }

    /** phase ∈ [0,1)：0=新月、0.25=上弦、0.5=满月、0.75=下弦。 */
    fun moonName(phase: Double): String {
        // This rounds to the nearest eighth, and the final % 8 wraps phases near 1 back to new
        // moon. For 0.97: 7.76+0.5 is 8.26, which gives 8 and then 0.
        val idx = ((phase * 8) + 0.5).toInt() % 8
        return when (lang()) {
            SC -> arrayOf("新月", "娥眉月", "上弦月", "盈凸月", "满月", "亏凸月", "下弦月", "残月")[idx]
            TC -> arrayOf("新月", "娥眉月", "上弦月", "盈凸月", "滿月", "虧凸月", "下弦月", "殘月")[idx]
            else -> arrayOf("New moon", "Waxing crescent", "First quarter", "Waxing gibbous",
                "Full moon", "Waning gibbous", "Last quarter", "Waning crescent")[idx]
        }
    }

    /**
     * Upper bounds are inclusive (50 is level 0, 51 is level 1). Anything at or below 50,
     * including negatives, is level 0, and the result always lies in 0..5.
     */
    fun aqiLevel(aqi: Int): Int = when {
        aqi <= 50 -> 0   // 优
        aqi <= 100 -> 1  // 良
        aqi <= 150 -> 2  // 轻度污染
        aqi <= 200 -> 3  // 中度污染
        aqi <= 300 -> 4  // 重度污染
        else -> 5        // 严重污染
    }

    /** AQI 各等级（0..5）对应的颜色。 */
    val AQI_COLORS = intArrayOf(0xFF5FD08A.toInt(), 0xFFF2C94C.toInt(), 0xFFF2994A.toInt(),
        0xFFEB5757.toInt(), 0xFF9B51E0.toInt(), 0xFF8E3B4B.toInt())
}
