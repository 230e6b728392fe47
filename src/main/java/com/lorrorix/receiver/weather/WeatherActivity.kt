/*
 * Builds a full-screen weather view from the current Weather report and rebuilds it from scratch
 * whenever Weather notifies the registered listener. onCreate shows whatever report is cached,
 * registers the listener, then asks Weather to refresh, flagging the data stale when it is older
 * than ten minutes; onDestroy unregisters the listener. render clears the root, paints a sky
 * gradient, and stacks header, hero, alert, forecast and stat cards inside a vertical scroll.
 * Every card carries a string tag so focus can be put back on the same card after a rebuild, and
 * all cards share one focus style: brighter fill, thicker stroke and a slight scale-up.
 */
package com.lorrorix.receiver.weather

import android.app.Activity
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.HorizontalScrollView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import com.lorrorix.receiver.PortraitHost
import com.lorrorix.receiver.dp
import com.lorrorix.receiver.text
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import kotlin.math.roundToInt

/**
 * Weather & Moon screen: condition glyphs over a sky gradient, with translucent cards
 * whose hairline stroke brightens on focus.
 */
class WeatherActivity : Activity() {

    private lateinit var root: FrameLayout
    /**
     * Kept in a field so the very same lambda instance is passed to addListener and later to
     * removeListener.
     */
    private val listener = { render() }

    /**
     * Opaque white for primary text.
     */
    private val ink = 0xFFFFFFFF.toInt()
    /**
     * White at alpha 0xBE (190 of 255, about 75%) for secondary text.
     */
    private val dim = 0xBEFFFFFF.toInt()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        root = FrameLayout(this)
        setContentView(PortraitHost.wrap(this, root))
        // Rendering before registering and refreshing puts the cached report, or the loading
        // message, on screen at once.
        render()
        Weather.addListener(listener)
        // With no cached report fetchedAt falls back to 0, so the age is huge and stale is true; a
        // report fetched 12 minutes ago gives 720000 > 600000, also stale, while one from 5
        // minutes ago does not.
        Weather.refresh(this, force = System.currentTimeMillis() - (Weather.current(this)?.fetchedAt ?: 0L) > 10 * 60_000)
    }

    override fun onDestroy() {
        Weather.removeListener(listener)
        super.onDestroy()
    }

    /**
     * Rebuilds the whole view tree from Weather.current on every call, so it runs both at creation
     * and on each listener callback.
     */
    private fun render() {
        val report = Weather.current(this)
        // The focused view's tag must be read before removeAllViews discards the old tree, because
        // only the tag survives into the new one.
        val focusedTag = currentFocus?.tag

        root.removeAllViews()
        // Without a report the background defaults to the cloudy daytime gradient.
        root.background = sky(report?.kind ?: Kind.CLOUDY, report?.day ?: true)

        // A null report shows only the centered loading text; no cards are built and no focus is
        // restored.
        if (report == null) {
            root.addView(text(WeatherText.t("正在获取天气…", "正在取得天氣…", "Getting the weather…"), 22f, dim),
                FrameLayout.LayoutParams(-2, -2, Gravity.CENTER))
            return
        }

        val scroll = ScrollView(this).apply {
            isVerticalScrollBarEnabled = false
            overScrollMode = View.OVER_SCROLL_NEVER
            clipToPadding = false
        }
        val content = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(56), dp(34), dp(56), dp(40))
            clipChildren = false
            clipToPadding = false
        }
        scroll.addView(content)
        root.addView(scroll, FrameLayout.LayoutParams(-1, -1))

        // ── Header: location + data source
        content.addView(row().apply {
            addView(glyph("pin", 20))
            addView(text(report.place, 20f, ink, 600).apply { layoutParams = lp(-2, -2).apply { marginStart = dp(8) } })
            // A zero-width spacer with weight 1 takes the free width and pushes the source text to
            // the right edge.
            addView(View(this@WeatherActivity), lp(0, 1, 1f))
            addView(text(WeatherText.t("数据：", "資料：", "Data: ") + report.source + " · " +
                WeatherText.t("更新于 ", "更新於 ", "updated ") + clock(report.fetchedAt), 13f, dim))
        })

        // ── Hero: glyph + temperature + condition
        content.addView(row().apply {
            setPadding(0, dp(18), 0, dp(22))
            // The hero glyph is 112dp and drawn with a 1.3 stroke, thinner than the 1.6 default
            // used for the small icons.
            addView(glyph(WeatherGlyph.forKind(report.kind, report.day), 112, stroke = 1.3f))
            addView(text("${report.temp}°", 104f, ink, 200).apply {
                includeFontPadding = false
                layoutParams = lp(-2, -2).apply { marginStart = dp(22) }
            })
            addView(column().apply {
                setPadding(dp(22), 0, 0, 0)
                addView(text(WeatherText.kind(report.kind, report.day), 30f, ink, 500))
                // The high/low line is shown only when both values exist.
                if (report.high != null && report.low != null) {
                    addView(text("${WeatherText.t("最高 ", "最高 ", "H ")}${report.high}°   ${WeatherText.t("最低 ", "最低 ", "L ")}${report.low}°", 18f, dim).apply {
                        layoutParams = lp(-2, -2).apply { topMargin = dp(6) }
                    })
                }
                report.feels?.let {
                    addView(text("${WeatherText.t("体感 ", "體感 ", "Feels like ")}$it°", 18f, dim))
                }
            })
        })

        // ── Rain + alerts
        report.rainSoon?.let {
            content.addView(card("rain", "umbrella", WeatherText.t("降雨提醒", "降雨提醒", "Rain soon")).apply {
                addView(text(it, 20f, ink, 500))
            }, cardLp())
        }
        // Each alert gets its own card, tagged by title; alerts with equal titles share a tag, and
        // findViewWithTag returns the first match.
        report.alerts.forEach { a -> content.addView(alertCard(a), cardLp()) }

        // ── Hourly (D-pad scrollable)
        content.addView(hourly(report), cardLp())

        // ── Daily
        if (report.days.isNotEmpty()) content.addView(days(report), cardLp())

        // ── Detail stats grid
        content.addView(row().apply {
            // Children are not clipped so a focused cell scaled to 1.02 can draw past the row
            // bounds.
            clipChildren = false
            addView(windCard(report), cellLp(0))
            addView(humidityCard(report), cellLp(1))
            addView(uvCard(report), cellLp(1))
            addView(visibilityCard(report), cellLp(1))
        }, cardLp())

        // ── Air quality · sun · moon
        content.addView(row().apply {
            clipChildren = false
            report.air?.let { addView(airCard(it), cellLp(0, 2f)) }
            // The sun card takes the leading position, with no start margin, when the air card is
            // absent.
            addView(sunCard(report), cellLp(if (report.air != null) 1 else 0))
            addView(moonCard(report), cellLp(1))
        }, cardLp())

        // restore focus to whatever carried it before the re-render
        (focusedTag?.let { content.findViewWithTag<View>(it) } ?: content.findViewWithTag<View>("hourly"))?.requestFocus()
    }

    // ── sections --------------------------------------------------------------

    private fun hourly(r: Report): LinearLayout = card("hourly", "clock",
        WeatherText.t("24 小时预报", "24 小時預報", "Next 24 hours")).apply {
        // The scroll view is not focusable so focus stays on the card, whose key listener drives
        // the scrolling.
        val scroll = HorizontalScrollView(context).apply {
            isHorizontalScrollBarEnabled = false
            overScrollMode = View.OVER_SCROLL_NEVER
            isFocusable = false
        }
        val strip = row()
        r.hours.forEach { h ->
            strip.addView(column().apply {
                gravity = Gravity.CENTER_HORIZONTAL
                addView(text(hour(h.time), 14f, dim))
                // Missing sunrise or sunset makes every hour use the daytime glyph.
                val day = if (r.sunrise != null && r.sunset != null) isDay(h.time, r) else true
                addView(glyph(WeatherGlyph.forKind(h.kind, day), 30).apply { layoutParams = lp(dp(30), dp(30)).apply { topMargin = dp(8); bottomMargin = dp(8) } })
                addView(text("${h.temp}°", 18f, ink, 600))
                // Rain chance appears only from 20% up; below that, or when null, a single space
                // keeps the columns the same height.
                addView(text(h.rainChance?.takeIf { it >= 20 }?.let { "$it%" } ?: " ", 12f, Color.argb(220, 150, 205, 255)))
            }, lp(dp(72), -2))
        }
        scroll.addView(strip)
        addView(scroll)
        // scroll with the D-pad while the card is focused
        setOnKeyListener { _, code, event ->
            if (event.action != KeyEvent.ACTION_DOWN) return@setOnKeyListener code == KeyEvent.KEYCODE_DPAD_LEFT || code == KeyEvent.KEYCODE_DPAD_RIGHT
            // Key-up events for left and right are consumed above, so neither half of the press
            // moves focus off the card; each press scrolls 288dp, four 72dp hour columns.
            when (code) {
                KeyEvent.KEYCODE_DPAD_RIGHT -> { scroll.smoothScrollBy(dp(288), 0); true }
                KeyEvent.KEYCODE_DPAD_LEFT -> { scroll.smoothScrollBy(-dp(288), 0); true }
                else -> false
            }
        }
    }

    private fun days(r: Report): LinearLayout = card("days", "sunrise",
        WeatherText.t("${r.days.size} 天预报", "${r.days.size} 天預報", "${r.days.size}-day forecast")).apply {
        val strip = row()
        // When WeatherText.lang() is 2 the short weekday pattern EEE is used, otherwise the full
        // EEEE.
        val fmt = SimpleDateFormat(if (WeatherText.lang() == 2) "EEE" else "EEEE", Locale.getDefault())
        r.days.forEachIndexed { i, d ->
            strip.addView(column().apply {
                gravity = Gravity.CENTER_HORIZONTAL
                // The first entry is always labelled Today, whatever its date.
                addView(text(if (i == 0) WeatherText.t("今天", "今天", "Today") else fmt.format(Date(d.date)), 15f, dim))
                // Daily glyphs always use the daytime variant.
                addView(glyph(WeatherGlyph.forKind(d.kind, true), 32).apply { layoutParams = lp(dp(32), dp(32)).apply { topMargin = dp(8); bottomMargin = dp(8) } })
                addView(text("${d.high}°", 18f, ink, 600))
                addView(text("${d.low}°", 15f, dim))
            }, lp(0, -2, 1f))
        }
        addView(strip)
    }

    private fun windCard(r: Report): LinearLayout = card("wind", "wind", WeatherText.t("风", "風", "Wind")).apply {
        val kmh = r.windKmh
        addView(row().apply {
            // Speed is rounded to a whole number; a missing value shows an em dash.
            addView(big(kmh?.let { "${it.roundToInt()}" } ?: "—"))
            addView(text(" km/h", 16f, dim))
            // direction arrow rotated by the wind direction + 180°
            r.windDeg?.let { deg ->
                addView(View(this@WeatherActivity), lp(0, 1, 1f))
                val arrow = glyph("arrow", 26)
                // Adds 180° to the reported degrees and wraps at 360, so 270 becomes 90 and 200
                // becomes 20.
                arrow.rotation = ((deg.toFloat() + 180f) % 360f)
                addView(arrow)
            }
        })
        // listOfNotNull drops missing parts so the separator appears only between values that
        // exist; with both missing the description is empty.
        addView(desc(listOfNotNull(r.windDeg?.let(WeatherText::compass), kmh?.let(WeatherText::windLabel)).joinToString(" · ")))
        r.gustKmh?.let { addView(desc(WeatherText.t("阵风 ", "陣風 ", "Gusts ") + "${it.roundToInt()} km/h")) }
    }

    private fun humidityCard(r: Report): LinearLayout = card("humidity", "drop", WeatherText.t("湿度", "濕度", "Humidity")).apply {
        val h = r.humidity
        addView(big(h?.let { "$it%" } ?: "—"))
        if (h != null) {
            val dew = dewPoint(r.temp.toDouble(), h.toDouble())
            // The comfort label is chosen from the dew point, not from the humidity percentage.
            addView(desc(WeatherText.t("露点 ", "露點 ", "Dew point ") + "${dew.roundToInt()}° · " + WeatherText.humidityLabel(dew)))
        }
    }

    private fun uvCard(r: Report): LinearLayout = card("uv", "uv", WeatherText.t("紫外线", "紫外線", "UV index")).apply {
        val uv = r.uv
        addView(big(uv?.let { "${it.roundToInt()}" } ?: "—"))
        if (uv != null) addView(desc(WeatherText.uvLabel(uv) + " · " + WeatherText.uvAdvice(uv)))
    }

    private fun visibilityCard(r: Report): LinearLayout = card("visibility", "eye", WeatherText.t("能见度", "能見度", "Visibility")).apply {
        val km = r.visibilityKm
        // Ten km or more is rounded to whole km (12.6 gives 13 km); below that one decimal is kept
        // with Locale.US so the separator is always a period (3.46 gives 3.5 km).
        addView(big(km?.let { if (it >= 10) "${it.roundToInt()} km" else "%.1f km".format(Locale.US, it) } ?: "—"))
        if (km != null) addView(desc(WeatherText.visibilityLabel(km)))
    }

    private fun airCard(a: Air): LinearLayout = card("air", "leaf",
        WeatherText.t("空气质量", "空氣品質", "Air quality") + " · " +
        (if (a.china) WeatherText.t("中国标准", "中國標準", "China AQI") else WeatherText.t("美国标准", "美國標準", "US AQI"))).apply {
        // The level from aqiLevel indexes AQI_COLORS for the badge fill.
        val level = WeatherText.aqiLevel(a.aqi)
        addView(row().apply {
            addView(big(a.aqi.toString()))
            // The badge text is a dark near-black drawn over the colored pill.
            addView(text(WeatherText.aqiLabel(a.aqi), 15f, 0xEB14181E.toInt(), 700).apply {
                background = GradientDrawable().apply { cornerRadius = dp(8).toFloat(); setColor(WeatherText.AQI_COLORS[level]) }
                setPadding(dp(10), dp(3), dp(10), dp(3))
                layoutParams = lp(-2, -2).apply { marginStart = dp(14) }
            })
        })
        addView(desc(WeatherText.aqiAdvice(a.aqi)))
        // Pollutants with no reading are filtered out, so only reported ones get a column.
        val parts = listOf("PM2.5" to a.pm25, "PM10" to a.pm10, "O₃" to a.o3, "NO₂" to a.no2, "SO₂" to a.so2, "CO" to a.co)
            .filter { it.second != null }
        if (parts.isNotEmpty()) addView(row().apply {
            setPadding(0, dp(12), 0, 0)
            parts.forEach { (name, v) ->
                addView(column().apply {
                    // CO is shown with one decimal, the others rounded; v is non-null here because
                    // of the filter.
                    addView(text(if (name == "CO") "%.1f".format(Locale.US, v) else "${v!!.roundToInt()}", 20f, ink, 600))
                    // CO is labelled in mg/m³, every other pollutant in µg/m³.
                    addView(text("$name\n" + (if (name == "CO") "mg/m³" else "µg/m³"), 12f, dim))
                }, lp(0, -2, 1f))
            }
        })
    }

    private fun sunCard(r: Report): LinearLayout = card("sun", "sunrise",
        WeatherText.t("日出日落", "日出日落", "Sunrise & sunset")).apply {
        val sr = r.sunrise; val ss = r.sunset
        val now = System.currentTimeMillis()
        if (sr != null && ss != null) {
            // Inside the sunrise..sunset range the headline is the sunset time and the description
            // repeats sunrise; outside it the headline is sunrise and the description gives
            // sunset.
            val up = now in sr..ss
            val target = if (up) ss else sr
            addView(big(clock(target)))
            addView(desc(if (up) WeatherText.t("日落", "日落", "Sunset") + " · " + WeatherText.t("日出 ", "日出 ", "sunrise ") + clock(sr)
                else WeatherText.t("日出", "日出", "Sunrise") + " · " + WeatherText.t("日落 ", "日落 ", "sunset ") + clock(ss)))
        } else addView(big("—"))
    }

    private fun moonCard(r: Report): LinearLayout = card("moon", "moon", WeatherText.t("月相", "月相", "Moon")).apply {
        val now = System.currentTimeMillis()
        // illum[0] is scaled by 100 for the lit percentage and illum[1] picks the phase name.
        val illum = MoonMath.illumination(now)
        addView(big(WeatherText.moonName(illum[1]), size = 24f))
        val info = buildList {
            add(WeatherText.t("亮度 ", "亮度 ", "Lit ") + "${(illum[0] * 100).roundToInt()}%")
            val full = MoonMath.nextPhaseDays(now, true)
            // A NaN result drops the full-moon countdown entirely.
            if (!full.isNaN()) add(WeatherText.t("距满月 ", "距滿月 ", "Full moon in ") + "${full.roundToInt()}" + WeatherText.t(" 天", " 天", " d"))
            val rs = MoonMath.riseSet(now, r.lat, r.lon, TimeZone.getDefault())
            // Rise and set values of zero or less count as absent and are left out.
            if (rs[0] > 0) add(WeatherText.t("月出 ", "月出 ", "Rise ") + clock(rs[0]))
            if (rs[1] > 0) add(WeatherText.t("月落 ", "月落 ", "Set ") + clock(rs[1]))
        }
        addView(desc(info.joinToString(" · ")))
    }

    private fun alertCard(a: Alert): LinearLayout {
        // The level is clamped into 0..3 to pick one of four accent colors, so level 7 uses the
        // last and -1 the first.
        val color = intArrayOf(0xFF4A90E2.toInt(), 0xFFF5A623.toInt(), 0xFFFF7A22.toInt(), 0xFFE94E3C.toInt())[a.level.coerceIn(0, 3)]
        return card("alert-${a.title}", "alert", WeatherText.t("天气预警", "天氣預警", "Weather alert")).apply {
            // Replacing the background and focus listener set by card keeps the accent stroke in
            // both focused and unfocused states.
            background = cardBg(false, color)
            setOnFocusChangeListener { v, f -> v.background = cardBg(f, color); focusScale(v, f) }
            addView(text(a.title, 20f, ink, 600))
            if (a.detail.isNotBlank()) addView(desc(a.detail))
            addView(desc(clock(a.time) + WeatherText.t(" 发布", " 發布", " issued")))
        }
    }

    // ── building blocks -------------------------------------------------------

    private fun card(key: String, icon: String, title: String): LinearLayout {
        return column().apply {
            // render restores focus by this tag, so each card's key should be unique within the
            // screen.
            tag = key
            isFocusable = true
            setPadding(dp(20), dp(16), dp(20), dp(18))
            background = cardBg(false, null)
            setOnFocusChangeListener { v, f -> v.background = cardBg(f, null); focusScale(v, f) }
            addView(row().apply {
                addView(glyph(icon, 18))
                addView(text(title, 14f, dim, 500).apply { layoutParams = lp(-2, -2).apply { marginStart = dp(8) } })
            }, lp(-1, -2).apply { bottomMargin = dp(10) })
        }
    }

    private fun cardBg(focused: Boolean, accent: Int?): GradientDrawable = GradientDrawable().apply {
        cornerRadius = dp(22).toFloat()
        // Fill alpha is 0x4E (78) when focused and 0x28 (40) otherwise; the stroke widens from 1dp
        // to 2dp.
        setColor(Color.argb(if (focused) 0x4E else 0x28, 255, 255, 255))
        // A non-null accent replaces the white stroke in both states.
        setStroke(dp(if (focused) 2 else 1),
            accent ?: Color.argb(if (focused) 0xDC else 0x3C, 255, 255, 255))
    }

    private fun focusScale(v: View, focused: Boolean) {
        // Grows the view 2% over 150ms on focus and animates back to full size on blur.
        v.animate().scaleX(if (focused) 1.02f else 1f).scaleY(if (focused) 1.02f else 1f)
            .setDuration(150).start()
    }

    private fun big(s: String, size: Float = 34f) = text(s, size, ink, 300).apply { includeFontPadding = false }
    private fun desc(s: String) = text(s, 14f, dim).apply {
        setPadding(0, dp(8), 0, 0); setLineSpacing(0f, 1.15f)
    }

    private fun glyph(name: String, sizeDp: Int, stroke: Float = 1.6f): ImageView =
        ImageView(this).apply {
            setImageDrawable(WeatherGlyph(name, stroke = stroke))
            layoutParams = LinearLayout.LayoutParams(dp(sizeDp), dp(sizeDp))
        }

    /**
     * Wraps the imported text helper, sets the string and adds a soft drop shadow so light text
     * stays readable on bright skies.
     */
    private fun text(s: String, sp: Float, color: Int, weight: Int = 400) =
        this.text(sp, color, weight = weight).apply { text = s; setShadowLayer(dp(6).toFloat(), 0f, dp(1).toFloat(), Color.argb(70, 0, 0, 0)) }

    private fun row() = LinearLayout(this).apply {
        orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
    }

    private fun column() = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }

    private fun lp(w: Int, h: Int, weight: Float = 0f) = LinearLayout.LayoutParams(w, h, weight)
    private fun cardLp() = lp(-1, -2).apply { topMargin = dp(14) }
    /**
     * Cells share the row width by weight; only cells after the first get a 14dp start margin.
     */
    private fun cellLp(index: Int, weight: Float = 1f) =
        lp(0, -1, weight).apply { if (index > 0) marginStart = dp(14) }

    /**
     * A new formatter per call uses the device locale and default time zone.
     */
    private fun clock(t: Long) = SimpleDateFormat("HH:mm", Locale.getDefault()).format(Date(t))
    /**
     * Minutes are replaced by 00, so 14:37 reads 14:00.
     */
    private fun hour(t: Long) = SimpleDateFormat("HH:00", Locale.getDefault()).format(Date(t))
    private fun isDay(time: Long, r: Report): Boolean {
        val sr = r.sunrise ?: return true; val ss = r.sunset ?: return true
        // Only the time of day within a UTC day is compared; when sunrise's remainder exceeds
        // sunset's the daylight span wraps midnight, e.g. sunrise 22:00 and sunset 10:00 count any
        // time from 22:00 or up to 10:00 as day.
        val t = time % 86_400_000L; val a = sr % 86_400_000L; val b = ss % 86_400_000L
        return if (a < b) t in a..b else t <= b || t >= a
    }

    companion object {
        /** Background gradient for the given condition, with darker variants at night. */
        fun sky(k: Kind, day: Boolean): GradientDrawable {
            // Night is tested first, so clear or partly cloudy nights get a deep blue gradient and
            // every other night kind a grey one; daytime kinds not listed fall to the slate
            // default.
            val (top, bottom) = when {
                !day && (k == Kind.CLEAR || k == Kind.PARTLY) -> 0xFF0B1A33 to 0xFF2A4170
                !day -> 0xFF161C26 to 0xFF39465A
                k == Kind.CLEAR -> 0xFF2F6FC4 to 0xFF86BDF0
                k == Kind.PARTLY -> 0xFF4677AE to 0xFF9EC3E4
                k == Kind.CLOUDY -> 0xFF56677A to 0xFF9AA8B6
                k == Kind.THUNDER -> 0xFF262B42 to 0xFF4C5272
                k == Kind.SNOW || k == Kind.SLEET -> 0xFF6F87A3 to 0xFFC4D2E1
                k == Kind.FOG || k == Kind.HAZE || k == Kind.DUST -> 0xFF7C8088 to 0xFFB7B0A3
                else -> 0xFF34465A to 0xFF62788C
            }
            // Colors run from the top color down to the bottom color.
            return GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                intArrayOf(top.toInt(), bottom.toInt()))
        }
    }
}
