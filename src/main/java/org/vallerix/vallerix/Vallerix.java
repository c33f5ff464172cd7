/*
 * Runs as a Velocity proxy plugin that keeps a username-to-IP map in playerdata.yml and talks to a
 * remote ban service over HTTP. On proxy start it creates the data folder and default files, then
 * loads the map, token, prefix and base URL into static fields through initConfig. It registers
 * /cloudban and sends a one-time server registration in the background. Each post-login, unless
 * the player has the bypass permission, records the player's IP, rewrites playerdata.yml, asks the
 * service whether the player is banned (disconnecting on a hit) and reports player counts. Network
 * calls need initConfig to have set cloudUrl and token first.
 */
package org.vallerix.vallerix;

import com.google.inject.Inject;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.velocitypowered.api.command.BrigadierCommand;
import com.velocitypowered.api.command.CommandManager;
import com.velocitypowered.api.command.CommandSource;
import com.velocitypowered.api.event.Subscribe;
import com.velocitypowered.api.event.connection.PostLoginEvent;
import com.velocitypowered.api.event.proxy.ProxyInitializeEvent;
import com.velocitypowered.api.plugin.Plugin;
import com.velocitypowered.api.plugin.annotation.DataDirectory;
import com.velocitypowered.api.proxy.Player;
import com.velocitypowered.api.proxy.ProxyServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.Writer;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.SecureRandom;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Pattern;

import net.kyori.adventure.text.Component;

import org.slf4j.Logger;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.Yaml;

@Plugin(
        id = "vallerix",
        name = "ValleRix",
        version = "1.0.0"
)
public class Vallerix {
    /**
     * Velocity injects these values; the logger and instance go into static fields so the static
     * getMacAddress can log too.
     */
    @Inject
    public Vallerix(ProxyServer server, Logger logger, @DataDirectory Path dataDirectory) {
        this.server = server;
        Vallerix.logger = logger;
        this.dataDirectory = dataDirectory;
        main = this;
    }
    private final Path dataDirectory;
    private final ProxyServer server;

    /**
     * One client with a 10-second connect timeout is shared by every request; each request sets
     * its own overall timeout (10 or 15 seconds).
     */
    private static final HttpClient CLIENT = HttpClient.newBuilder()
            .connectTimeout(Duration.ofSeconds(10))
            .build();

    private static final Pattern IPV4_PATTERN = Pattern.compile("^\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}$");

    private static final Pattern PRIVATE_IP_PATTERN = Pattern.compile(
            "^(127\\.0\\.0\\.1)|(10\\..*)|(172\\.1[6-9]\\..*)|(172\\.2[0-9]\\..*)|(172\\.3[0-1]\\..*)|(192\\.168\\..*)"
    );
    private static String prefix;
    private static Logger logger;
    private static Vallerix main;
    /**
     * Flipped once by sendServerRegistration so registration is posted at most once per plugin
     * instance.
     */
    private final AtomicBoolean registrationSent = new AtomicBoolean(false);
    /**
     * Keyed by username, with the host-address string as value; initConfig replaces the whole map,
     * so code reads the field each time it needs the map.
     */
    private static ConcurrentHashMap<String, String> playerIpMap = new ConcurrentHashMap<>();
    private static String token;
    private static String cloudUrl;
    /**
     * Reads configName.yml from the data folder and returns the value under key with an unchecked
     * cast, so a wrong type only fails later at the caller. A missing key is written back with
     * defaultValue and defaultValue is returned; any exception is logged and also yields
     * defaultValue.
     */
    private <T> T getConfig(String configName, String key, T defaultValue) {
        try {
            File configFile = new File(dataDirectory.toFile(), configName + ".yml");
            
            // When the file is missing, the defaults are created and then read like any other file.
            if (!configFile.exists()) {
                // Only config.yml and playerdata.yml are generated here; for any other name the
                // file stays missing, the read below throws, and the catch returns the default.
                createDefaultConfigs();
            }
            
            Yaml yaml = new Yaml();
            Map<String, Object> data;
            try (InputStream in = Files.newInputStream(configFile.toPath())) {
                // SnakeYAML returns null for an empty document, which the else branch handles.
                data = yaml.load(in);
            }
            
            if (data != null && data.containsKey(key)) {
                @SuppressWarnings("unchecked")
                T value = (T) data.get(key);
                return value;
            } else {
                // 如果键不存在，创建默认值
                if (data == null) {
                    data = new HashMap<>();
                }
                // The whole loaded map is written back, so other keys already in the file are kept
                // alongside the new default.
                data.put(key, defaultValue);
                
                DumperOptions options = new DumperOptions();
                options.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
                options.setPrettyFlow(true);
                Yaml dumpYaml = new Yaml(options);
                
                try (Writer writer = Files.newBufferedWriter(configFile.toPath())) {
                    dumpYaml.dump(data, writer);
                }
                
                return defaultValue;
            }
        } catch (Exception e) {
            logger.error("加载配置文件时出错: " + e.getMessage());
            return defaultValue;
        }
    }

    /**
     * Posts the MAC string with online and maximum player counts; the response is not inspected
     * and failures are only logged.
     */
    private void updateServerPlayers() {
        try {
            int onlineCount = server.getPlayerCount();
            int maxCount = server.getConfiguration().getShowMaxPlayers();
            // When no hardware address can be read, getMacAddress returns its fixed fallback and
            // that is sent as is.
            String mac = getMacAddress();

            String requestBody = String.format(
                    "{\"mac\":\"%s\",\"online\":%d,\"max\":%d}",
                    mac,
                    onlineCount,
                    maxCount
            );

            HttpRequest request = HttpRequest.newBuilder()
                    .uri(URI.create(cloudUrl + "servers.php?action=update"))
                    .header("Content-Type", "application/json")
                    .timeout(Duration.ofSeconds(10))
                    .POST(HttpRequest.BodyPublishers.ofString(requestBody))
                    .build();

            CLIENT.send(request, HttpResponse.BodyHandlers.ofString());

        } catch (Exception e) {
            logger.error("构建或发送服务器玩家信息更新请求时出错: " + e.getMessage());
        }
    }


    /**
     * Creates config.yml and playerdata.yml only when each is absent, so existing files and their
     * tokens are never overwritten. For config.yml a bundled resource is copied if present;
     * otherwise a map is generated.
     */
    private void createDefaultConfigs() {
        File configFile = new File(dataDirectory.toFile(), "config.yml");
        if (!configFile.exists()) {
            try (InputStream in = getClass().getClassLoader().getResourceAsStream("config.yml")) {
                if (in != null) {
                    Files.copy(in, configFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
                    logger.info("已创建默认配置文件: config.yml");
                }
                else
                {
                    Map<String, Object> defaultConfig = new HashMap<>();
                    // Token is "Java" followed by 28 random characters, 32 characters in all.
                    defaultConfig.put("token","Java"+generateRandomString());
                    defaultConfig.put("消息前缀", "联合封禁 >>> ");
                    defaultConfig.put("提示","Token 仅在第一次使用插件时生成,请勿随意修改数值\n" +
                            "这是服务器的唯一标识码。\n" +
                            "您应该妥善保管您的 Token ,请勿泄露给其他人。\n" +
                            "(申请权限请在QQ群 100000000 私聊群主获取,详情请见群公告的申请规则)\n");

                    DumperOptions options = new DumperOptions();
                    options.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
                    options.setPrettyFlow(true);
                    Yaml yaml = new Yaml(options);

                    try (Writer writer = Files.newBufferedWriter(configFile.toPath())) {
                        yaml.dump(defaultConfig, writer);
                    }
                    logger.info("已创建默认配置文件: config.yml");
                }
            } catch (IOException e) {
                logger.error("创建配置文件失败: " + e.getMessage());
            }
        }

        // Seeds the key that initConfig reads with an empty map so the first load finds zero
        // players.
        File dataFile = new File(dataDirectory.toFile(), "playerdata.yml");
        if (!dataFile.exists()) {
            try {
                Map<String, Object> defaultData = new HashMap<>();
                defaultData.put("玩家数据", new HashMap<String, String>());

                DumperOptions options = new DumperOptions();
                options.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
                options.setPrettyFlow(true);
                Yaml yaml = new Yaml(options);

                try (Writer writer = Files.newBufferedWriter(dataFile.toPath())) {
                    yaml.dump(defaultData, writer);
                }
                logger.info("已创建默认配置文件: playerdata.yml");
            } catch (IOException e) {
                logger.error("创建玩家数据文件失败: " + e.getMessage());
            }
        }
    }
    /**
     * Draws 28 characters from a 62-symbol alphabet, about 5.95 bits each, roughly 166 bits in
     * total.
     */
    private String generateRandomString() {
        String chars = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
        StringBuilder sb = new StringBuilder();
        int length=28;
        for (int i = 0; i < length; i++) {
            int index = (new SecureRandom()).nextInt(chars.length());
            sb.append(chars.charAt(index));
        }
        return sb.toString();
    }
    /**
     * Trims the URL, posts the JSON body with a 15-second timeout and lets any exception reach the
     * caller, which logs it.
     */
    private static HttpResponse<String> getHttpURLResponse(String content, String url) throws Exception {
        url = url.trim();
        HttpRequest request = HttpRequest.newBuilder()
                .uri(URI.create(url))
                .header("Content-Type", "application/json")
                .timeout(Duration.ofSeconds(15))
                .POST(HttpRequest.BodyPublishers.ofString(content))
                .build();
        return CLIENT.send(request, HttpResponse.BodyHandlers.ofString());
    }

    // 转义 JSON 字符串中的反斜杠和双引号
    private static String escapeJson(String value) {
        // Null passes through unchanged.
        if (value == null) {
            return null;
        }
        // Backslashes are doubled before quotes are escaped, so the backslashes added for quotes
        // are not doubled again. Example: a"b\c becomes a\"b\\c.
        return value.replace("\\", "\\\\").replace("\"", "\\\"");
    }

    /**
     * Looks up the interface bound to the local host address and formats its hardware address as
     * uppercase hex pairs joined by colons. With a Byte argument, %02X prints the unsigned value,
     * so bytes {0x0A, (byte)0xAB} give "0A:AB".
     */
    public static String getMacAddress() {
        try {
            InetAddress ip = InetAddress.getLocalHost();
            NetworkInterface network = NetworkInterface.getByInetAddress(ip);

            // No interface owns the resolved address, for example when it resolves to a loopback
            // with no hardware address.
            if (network == null) {
                throw new Exception("无法获取 MAC 地址");
            }

            byte[] mac = network.getHardwareAddress();
            if (mac == null) {
                throw new Exception("无法获取 MAC 地址");
            }

            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < mac.length; i++) {
                sb.append(String.format("%02X%s", mac[i], (i < mac.length - 1) ? ":" : ""));
            }
            return sb.toString();
        } catch (Exception e) {
            logger.error("获取MAC地址失败: " + e.getMessage());
            // Every failure returns this fixed string so callers always get a non-null value.
            return "00:00:00:00:00:00";
        }
    }

    /**
     * Returns true for loopback and private IPv4 ranges, IPv6 loopback, fc00::/7 and fe80:
     * link-local; null or empty counts as private, which skips the cloud check.
     */
    private boolean isPrivateIP(String ip) {
        if (ip == null || ip.isEmpty()) {
            return true;
        }
        
        if (PRIVATE_IP_PATTERN.matcher(ip).matches()) {
            return true;
        }

        // The IPv6 tests expect lowercase text; the fc/fd test needs four hex digits before the
        // first colon, e.g. "fd12:3456::1".
        if (ip.equals("::1") ||                 // IPv6 回环地址
            ip.equals("0:0:0:0:0:0:0:1") ||     // IPv6 回环地址
            ip.matches("f[cd][0-9a-f]{2}:.*") || // IPv6 私有地址
            ip.startsWith("fe80:")) {           // IPv6 链路本地地址
            return true;
        }
        
        return false;
    }

    /**
     * Stops early if the data folder cannot be created or config loading reports failure; in
     * either case the command is not registered and registration is not sent.
     */
    @Subscribe
    public void onProxyInitialization(ProxyInitializeEvent event) {
        if (!Files.exists(dataDirectory)) {
            try {
                Files.createDirectories(dataDirectory);
            } catch (IOException e) {
                logger.error("创建数据文件夹失败: " + e.getMessage());
                return;
            }
        }

        // 创建默认配置文件
        createDefaultConfigs();
        
        // 初始化配置
        if (!initConfig()) {
            logger.error("初始化配置失败，插件可能无法正常工作。");
            return;
        }

        try {
            CommandManager commandManager = this.server.getCommandManager();
            commandManager.register(createCloudBanCommand());
        } catch (Exception e) {
            logger.error("注册命令失败: " + e.getMessage());
        }

        // Runs in the background so the HTTP round trip does not hold up proxy startup.
        CompletableFuture.runAsync(this::sendServerRegistration);

        logger.info("ValleRix 插件已成功加载!");
    }

    /**
     * Loads the player map and the three config values into the static fields and returns false
     * only when copying the player map throws ClassCastException. Also used by the bare /cloudban
     * command as a reload.
     */
    public boolean initConfig() {
        Object dataObj = getConfig("playerdata", "玩家数据", new HashMap<String, String>());
        if (dataObj instanceof Map) {
            try {
                @SuppressWarnings("unchecked")
                Map<String, String> loadedData = (Map<String, String>) dataObj;
                // A fresh ConcurrentHashMap replaces the old one, so entries added since the last
                // save are dropped if the file lacks them.
                playerIpMap = new ConcurrentHashMap<>(loadedData);
                logger.info("从 playerdata.yml 加载了 " + playerIpMap.size() + " 条玩家数据。");
            } catch (ClassCastException e) {
                 logger.error("playerdata.yml 中的数据无法转换为 Map<String, String> 格式: " + e.getMessage());
                 playerIpMap = new ConcurrentHashMap<>(); // 初始化为空，防止错误扩散
                 return false; 
            }
        } else {
             // Reached when the stored value is not a map; the player map starts empty but loading
             // carries on and returns true.
             logger.warn("playerdata.yml 加载失败或数据格式不正确，初始化为空映射。");
             playerIpMap = new ConcurrentHashMap<>(); // 初始化为空
        }

        // The generated default token is used and stored only when config.yml has no token key.
        token = getConfig("config", "token", "Java" + generateRandomString());
        prefix = getConfig("config", "消息前缀", "联合封禁 >>> ");
        // Endpoint paths are appended directly, so the base URL needs its trailing slash.
        cloudUrl = getConfig("config", "云端地址", "https://bansync.example/");
        
        return true;
    }
    /**
     * The compare-and-set lets only the first call post; later calls do nothing even if that first
     * post failed. 200 logs success, 403 logs a permission warning, anything else is logged as an
     * error.
     */
    private void sendServerRegistration() {
        if (registrationSent.compareAndSet(false, true)) {
            try {
                String mac = getMacAddress();
                String jsonPayload = String.format("{\"mac\":\"%s\",\"token\":\"%s\"}", mac, token);
                HttpRequest request = HttpRequest.newBuilder()
                        .uri(URI.create(cloudUrl + "innerapi.php"))
                        .header("Content-Type", "application/json")
                        .timeout(Duration.ofSeconds(15))
                        .POST(HttpRequest.BodyPublishers.ofString(jsonPayload))
                        .build();
                HttpResponse<String> response = CLIENT.send(request, HttpResponse.BodyHandlers.ofString());
                int statusCode = response.statusCode();
                switch (statusCode) {
                    case 200:
                        logger.info("服务器注册信息已发送至 ValleRix 云端。");
                        break;
                    case 403:
                        logger.warn("服务器注册失败，未获取上传权限。如果您也想为联合封禁做出贡献，欢迎前往网站 https://bansync.example/ 申请权限。");
                        break;
                    default:
                        logger.error("服务器注册失败，状态码: " + statusCode);
                        break;
                }
            } catch (Exception e) {
                logger.error("发送服务器注册信息时发生异常: " + e.getMessage());
            }
        }
    }
    /**
     * Returns false only when no non-empty IP is cached for the name; true means the upload was
     * scheduled, not that it succeeded, and the outcome is only logged from the background task.
     * verbose only controls the success log line.
     */
    public boolean updateToCloudBlackList(String player, String reason, boolean verbose) {
        String playerIp = playerIpMap.get(player);

        if (playerIp == null || playerIp.isEmpty()) {
            logger.warn("尝试上传玩家 " + player + " 到云黑时，未在本地缓存中找到其 IP 地址。取消上传。");
            return false;
        }

        CompletableFuture.runAsync(() -> {
            try {
                String mac = getMacAddress();
                // Name and reason go through escapeJson so quotes or backslashes in them keep the
                // JSON valid.
                String jsonPayload = String.format("{\"name\":\"%s\",\"ip\":\"%s\",\"mac\":\"%s\",\"token\":\"%s\",\"reason\":\"%s\"}",
                        escapeJson(player), playerIp, mac, token, escapeJson(reason));

                HttpResponse<String> response = getHttpURLResponse(jsonPayload, cloudUrl + "innerapi.php");

                int statusCode = response.statusCode();

                switch (statusCode) {
                    case 200:
                        if (verbose) {
                            logger.info("玩家 " + player + " 已成功加入云黑名单\n原因: " + reason);
                        }
                        break;

                    case 403:
                        logger.warn("上传失败, 未获取上传权限。如果您也想为联合封禁做出贡献, 欢迎前往网站 https://bansync.example/ 申请权限");
                        break;

                    default:
                        logger.error("上传失败: 状态码 " + statusCode + ", 响应体: " + response.body());
                        break;
                }
            } catch (Exception e) {
                logger.error("请求异常 (添加云黑): " + e);
            }
        });

        return true;
    }
    /**
     * Builds the command tree under the given alias, visible only with the vallerix.command
     * permission. With no arguments it prints usage and reloads config through initConfig. The
     * player argument is one word, suggested from online usernames, and the reason takes the rest
     * of the input: "/cloudban Steve griefing spawn" gives player "Steve" and reason "griefing
     * spawn".
     */
    private LiteralArgumentBuilder<CommandSource> cloudBanCommand(String alias){
        return BrigadierCommand.literalArgumentBuilder(alias)
                .requires(source -> source.hasPermission("vallerix.command"))
                .executes(context -> {
                    context.getSource().sendMessage(Component.text(prefix+"用法: /cloudban <玩家名> <原因>"));
                    if (initConfig()) {
                        context.getSource().sendMessage(Component.text(prefix+"配置重载成功"));
                    } else {
                        context.getSource().sendMessage(Component.text(prefix+"配置重载失败"));
                    }
                    return 1;
                })
                .then(BrigadierCommand.requiredArgumentBuilder("player", StringArgumentType.word())
                        .suggests((ctx, builder) -> {
                            server.getAllPlayers().forEach(player ->
                                    builder.suggest(player.getUsername()));
                            return builder.buildFuture();
                        })
                        .then(BrigadierCommand.requiredArgumentBuilder("reason", StringArgumentType.greedyString())
                                .executes(context -> {
                                    CommandSource source = context.getSource();
                                    String player = context.getArgument("player", String.class);
                                    String reason = context.getArgument("reason", String.class);
                                    
                                    // Only names already seen at login can be banned;
                                    // updateToCloudBlackList then also rejects an empty stored IP.
                                    if(playerIpMap.containsKey(player)) {
                                        // 尝试上传封禁信息
                                        if(updateToCloudBlackList(player, reason, false)) {
                                            // 仅当成功初始化上传任务后发送消息
                                            source.sendMessage(Component.text(prefix+"玩家 " + player + " 已添加到云端封禁\n" +
                                                    "原因: " + reason));
                                            // 尝试踢出在线玩家
                                            Optional<Player> optionalPlayer = server.getPlayer(player);
                                            // The kick only happens if a player with that exact
                                            // name is currently connected; an offline player is
                                            // still uploaded.
                                            if (optionalPlayer.isPresent()) {
                                                Player onlinePlayer = optionalPlayer.get();
                                                onlinePlayer.disconnect(Component.text("§c联合封禁 - 被手动封禁\n" +
                                                        "原因: " + reason + "\n" +
                                                        "申诉地址\n" +
                                                        "https://bansync.example/appeal/"));
                                                 logger.info("玩家 " + player + " 被手动封禁\n原因: " + reason);
                                            }
                                        } else {
                                             // IP 未找到，updateToCloudBlackList 内部已记录错误，这里发送给执行命令者
                                            source.sendMessage(Component.text(prefix+"上传封禁信息失败：未找到该玩家的IP记录"));
                                        }
                                    } else {
                                        source.sendMessage(Component.text(prefix+"错误: 未在本地找到玩家 " + player + " 的IP记录，无法上传到联合封禁系统"));
                                    }
                                    return 1;
                                })));
    }

    /**
     * Registers the tree under the literal "cloudban".
     */
    private BrigadierCommand createCloudBanCommand() {
        return new BrigadierCommand(cloudBanCommand("cloudban").build());
    }
    /**
     * Posts the username and cached IP (empty string if none) to the check endpoint in the
     * background, and disconnects the player when a 200 body reports a match.
     */
    private void checkCloudBan(Player player){
        CompletableFuture.runAsync(() -> {
            try {

                final String playerIp = playerIpMap.getOrDefault(player.getUsername(), "");
                final String username = player.getUsername();

                String jsonPayload = String.format("{\"name\":\"%s\",\"ip\":\"%s\"}",
                        username, playerIp);

                HttpResponse<String> response = getHttpURLResponse(jsonPayload, cloudUrl + "api.php");
                int statusCode = response.statusCode();

                 if (statusCode == 200) {
                    // A plain text search, so it only fires when the body has "exists":true
                    // written with no space after the colon.
                    if (response.body().contains("\"exists\":true")) {
                        String reason = "违规行为";
                        String body = response.body();
                        final String REASON_PREFIX = "\"reason\":\"";
                        int startIndex = body.indexOf(REASON_PREFIX);
                        // The reason is the text between "reason":" and the next double quote; for
                        // {"exists":true,"reason":"cheat"} it yields "cheat". Without that field
                        // the default text is kept.
                        if (startIndex != -1) {
                            startIndex += REASON_PREFIX.length();
                            int endIndex = body.indexOf("\"", startIndex);
                            if (endIndex != -1) {
                                reason = body.substring(startIndex, endIndex);
                            }
                        }
                        logger.info("玩家 " + player.getUsername() + " 联合封禁 - 检查未通过, 原因: " + reason);
                        player.disconnect(Component.text("§c联合封禁 - 检查未通过\n" +
                                "原因: " + reason + "\n" +
                                "申诉地址\n" +
                                "https://bansync.example/appeal/"));
                    }
                } else {
                    // Any non-200 status leaves the player connected and only logs the status and
                    // body.
                    logger.error("检查失败,状态码: " + statusCode + ", 响应体: " + response.body());
                }
            } catch (Exception e) {
                logger.error("封禁检查请求异常: " + e.getMessage());
            }
        });
    }
    /**
     * Players with vallerix.bypass are neither recorded, checked nor counted in the update.
     */
    @Subscribe
    public void onPostLogin(PostLoginEvent event) {
        Player player = event.getPlayer();
        if(player.hasPermission("vallerix.bypass")) return;
        String ip = player.getRemoteAddress().getAddress().getHostAddress();
        String playerName = player.getUsername();
        
        // The IP is stored before the ban check starts, so checkCloudBan finds it in the map.
        playerIpMap.put(playerName, ip);
        // Rewrites the whole map to disk on the event thread at every login.
        setConfig("playerdata", "玩家数据", playerIpMap);

        // Private and loopback addresses skip the cloud check entirely.
        if (!isPrivateIP(ip)) {
              checkCloudBan(player);
        }

        CompletableFuture.runAsync(() -> {
               updateServerPlayers();
           });
    }

    /**
     * Loads the YAML file, replaces just the given key and writes the whole document back; a
     * missing or empty file starts from an empty map. synchronized keeps two logins from
     * interleaving their read-modify-write of the same file.
     */
    @SuppressWarnings("unchecked")
    private synchronized void setConfig(String configName, String key, Object value) {
        try {
            File configFile = new File(dataDirectory.toFile(), configName + ".yml");
            Map<String, Object> data;
            if (configFile.exists()) {
                Yaml yaml = new Yaml();
                try (InputStream in = Files.newInputStream(configFile.toPath())) {
                    data = yaml.load(in);
                }
                if (data == null) {
                    data = new HashMap<>();
                }
            }
            else
                data = new HashMap<>();

            data.put(key, value);

            DumperOptions options = new DumperOptions();
            options.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
            options.setPrettyFlow(true);
            Yaml yaml = new Yaml(options);

            try (Writer writer = Files.newBufferedWriter(configFile.toPath())) {
                yaml.dump(data, writer);
            }
            
        } catch (Exception e) {
            logger.error("保存配置文件时出错: " + e.getMessage());
        }
    }

}
