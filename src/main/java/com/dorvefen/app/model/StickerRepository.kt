/*
 * Holds fixed, in-memory catalogs of stickers and avatars that the rest of the app can read
 * directly, with no loading step or call order to respect. There are two sticker lists, told apart
 * by their id prefix and by the fifth constructor argument, and one list of DorvefenAvatar
 * personas. All data is compiled into the code, so adding or changing an entry means editing these
 * lists. Ids are unique across both sticker lists, which keeps lookups by id unambiguous.
 */
package com.dorvefen.app.model

/**
 * As a Kotlin object this is a single shared instance, so its lists are built once, on first
 * access, and every caller sees the same contents; listOf returns a read-only List, so callers
 * cannot add or remove entries through these properties.
 */
object StickerRepository {

    /**
     * Holds 12 entries, each with an id starting "tg_" and the fifth argument "telegram". The
     * third argument repeats to form four runs in this order: "Telegram Classic" (5), "Cute Cats"
     * (3), "Telegram Shiba" (2) and "Party Duck" (2). Entries of each run sit next to each other,
     * so keeping list order also keeps each run together.
     */
    val telegramStickers = listOf(
        DorvefenSticker("tg_pepe_happy", "Pepe Happy", "Telegram Classic", "🐸", "telegram", "🐸 Feels Good Man", "Feels Good Man"),
        DorvefenSticker("tg_pepe_cry", "Pepe Crying", "Telegram Classic", "😭", "telegram", "🐸 Sadge / Crying", "Why life..."),
        DorvefenSticker("tg_pepe_smug", "Pepe Smug", "Telegram Classic", "😏", "telegram", "🐸 Smug King", "Ez Pz"),
        DorvefenSticker("tg_pepe_coffee", "Pepe Morning Coffee", "Telegram Classic", "☕", "telegram", "🐸 Coffee Time", "Sip sip"),
        DorvefenSticker("tg_pepe_love", "Pepe Heart Eyes", "Telegram Classic", "🥰", "telegram", "🐸 Pepe In Love", "My precious"),
        
        DorvefenSticker("tg_cat_purr", "Telegram Cat Purr", "Cute Cats", "🐱", "telegram", "🐾 Happy Kitty", "Meow purr"),
        DorvefenSticker("tg_cat_rage", "Angry Cat", "Cute Cats", "😾", "telegram", "🐾 Angry Claws", "Hiss!"),
        DorvefenSticker("tg_cat_shock", "Shocked Kitty", "Cute Cats", "🙀", "telegram", "🐾 Omg What!", "No way!"),
        
        DorvefenSticker("tg_doge_wow", "Doge Much Wow", "Telegram Shiba", "🐕", "telegram", "🐕 Such Wow!", "Very amaze"),
        DorvefenSticker("tg_doge_cool", "Doge Glasses", "Telegram Shiba", "😎", "telegram", "🐕 Deal With It", "Boss doge"),
        
        DorvefenSticker("tg_duck_party", "Telegram Duck Dance", "Party Duck", "🦆", "telegram", "🦆 Quack Party", "Let's groove!"),
        DorvefenSticker("tg_duck_sleep", "Sleeping Duck", "Party Duck", "💤", "telegram", "🦆 Zzz Sleepy", "Good night")
    )

    /**
     * Holds 12 entries, each with an id starting "wa_" and the fifth argument "whatsapp". Unlike
     * the Telegram list, one third-argument value is not contiguous: "Reactions" covers wa_rofl,
     * then wa_fire and wa_super, with "Celebrations" in between. Grouping by that value therefore
     * yields three Reactions entries, but showing them in list order splits them. The other values
     * are "Desi Tadka" (5), "Romance & Hearts" (1), "Celebrations" (1) and "Daily Chat" (2).
     */
    val whatsAppStickers = listOf(
        DorvefenSticker("wa_namaste", "Namaste Pranaam", "Desi Tadka", "🙏", "whatsapp", "🙏 Namaste / Respect", "Sat Sri Akal / Aadab"),
        DorvefenSticker("wa_chai", "Chai Pe Charcha", "Desi Tadka", "☕", "whatsapp", "☕ Garma Garam Chai", "Kadak Chai"),
        DorvefenSticker("wa_shabaash", "Shabaash!", "Desi Tadka", "👏", "whatsapp", "👏 Shabaash Shera", "Kya baat hai!"),
        DorvefenSticker("wa_arreyar", "Arre Yaar!", "Desi Tadka", "🤦‍♂️", "whatsapp", "🤦‍♂️ Arre Yaar", "Ye kya hua!"),
        DorvefenSticker("wa_bhai", "Bhai Bhai", "Desi Tadka", "🫂", "whatsapp", "🫂 Apne Bhai Log", "Full support"),
        
        DorvefenSticker("wa_love", "Dil Ki Baat", "Romance & Hearts", "❤️", "whatsapp", "❤️ Pyar Mohabbat", "Dil se"),
        DorvefenSticker("wa_rofl", "Lol Laugh", "Reactions", "🤣", "whatsapp", "🤣 Pagal Hansi", "Dead laughing"),
        DorvefenSticker("wa_party", "Badhai Ho", "Celebrations", "🎉", "whatsapp", "🎉 Badhai Ho", "Party Time"),
        DorvefenSticker("wa_fire", "Aag Laga Di", "Reactions", "🔥", "whatsapp", "🔥 Full Fire", "Ekdum Lit!"),
        DorvefenSticker("wa_super", "Super Hit", "Reactions", "💯", "whatsapp", "💯 100/100", "Top Class"),
        
        DorvefenSticker("wa_bye", "Alvida / Tata", "Daily Chat", "👋", "whatsapp", "👋 Tata Bye Bye", "See you soon"),
        DorvefenSticker("wa_thumbs", "Done Deal", "Daily Chat", "👍", "whatsapp", "👍 Sab Theek Hai", "Approved")
    )

    /**
     * Eight personas built with named arguments. Each one sets themeColor explicitly, so the
     * constructor's default colour never applies to these entries. Every id starts with "avatar_"
     * and is unique within the list. Each avatarUrl points to a remote https image, so showing
     * these pictures needs network access, while the emoji field is available offline.
     */
    val avatars = listOf(
        DorvefenAvatar(
            id = "avatar_ketas_ai",
            name = "Ketas AI",
            style = "Intelligent AI Assistant",
            emoji = "🤖",
            avatarUrl = "https://images.unsplash.com/photo-1618005182384-a83a8bd57fbe?w=200&h=200&fit=crop&crop=face",
            description = "Smart, modern Ketas AI assistant persona",
            themeColor = 0xFF0D47A1
        ),
        DorvefenAvatar(
            id = "avatar_tech_boy",
            name = "Tech Boy",
            style = "Modern Coder",
            emoji = "👨‍💻",
            avatarUrl = "https://images.unsplash.com/photo-1535713875002-d1d0cf377fde?w=200&h=200&fit=crop&crop=face",
            description = "Glasses, stylish tech hoodie, smiling",
            themeColor = 0xFF00897B
        ),
        DorvefenAvatar(
            id = "avatar_girl_boss",
            name = "Boss Girl",
            style = "Corporate Leader",
            emoji = "👩‍💼",
            avatarUrl = "https://images.unsplash.com/photo-1580489944761-15a19d654956?w=200&h=200&fit=crop&crop=face",
            description = "Sharp blazer, confident smile, professional",
            themeColor = 0xFF8E24AA
        ),
        DorvefenAvatar(
            id = "avatar_gamer_guy",
            name = "Pro Gamer",
            style = "Esports Champ",
            emoji = "🎧",
            avatarUrl = "https://images.unsplash.com/photo-1570295999919-56ceb5ecca61?w=200&h=200&fit=crop&crop=face",
            description = "RGB gaming headphones, cool cyberpunk vibe",
            themeColor = 0xFFE53935
        ),
        DorvefenAvatar(
            id = "avatar_desi_munda",
            name = "Desi Hero",
            style = "Traditional Kurta",
            emoji = "👳‍♂️",
            avatarUrl = "https://images.unsplash.com/photo-1507003211169-0a1dd7228f2d?w=200&h=200&fit=crop&crop=face",
            description = "Handcrafted kurta, charismatic look",
            themeColor = 0xFFFF6F00
        ),
        DorvefenAvatar(
            id = "avatar_desi_kudi",
            name = "Desi Kudi",
            style = "Ethnic Grace",
            emoji = "🧕",
            avatarUrl = "https://images.unsplash.com/photo-1534528741775-53994a69daeb?w=200&h=200&fit=crop&crop=face",
            description = "Jhumka earrings, traditional charm",
            themeColor = 0xFFD81B60
        ),
        DorvefenAvatar(
            id = "avatar_cool_hoodie",
            name = "Chill Dude",
            style = "Streetwear",
            emoji = "😎",
            avatarUrl = "https://images.unsplash.com/photo-1522075469751-3a6694fb2f61?w=200&h=200&fit=crop&crop=face",
            description = "Retro shades, streetwear jacket",
            themeColor = 0xFF3949AB
        ),
        DorvefenAvatar(
            id = "avatar_anime_chibi",
            name = "Anime Chibi",
            style = "Kawaii Style",
            emoji = "✨",
            avatarUrl = "https://images.unsplash.com/photo-1544005313-94ddf0286df2?w=200&h=200&fit=crop&crop=face",
            description = "Anime aesthetic with sparkling eyes",
            themeColor = 0xFF00ACC1
        )
    )
}
