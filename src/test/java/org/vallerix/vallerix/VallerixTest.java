/*
 * Runs the Vallerix plug-in end to end inside ConsoleProxy against a local BanListServer that
 * accepts only GRANTED. setUp routes System.out and System.err into one buffer, and start writes a
 * config.yml aimed at the server's port before the proxy loads the plug-in. handle waits for
 * background tasks before it returns. So each test can check the buffer and the YAML files (read
 * through load) right after its calls, and lines in the buffer that begin with a status code come
 * from the server.
 */
package org.vallerix.vallerix;

import banlist.BanListServer;
import com.velocitypowered.proxy.ConsoleProxy;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.yaml.snakeyaml.Yaml;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The plug-in as the stand-in proxy loads it, against the ban-list stand-in; both print to the captured output. */
class VallerixTest {
    /**
     * The only token setUp tells the server to accept; a request carrying any other token gets
     * 403.
     */
    private static final String GRANTED = "JavaGranted000000000000000000000";

    @TempDir
    Path temp;
    private Path data;
    private BanListServer banList;
    /**
     * Both streams write here, so server lines, proxy messages and anything else printed
     * interleave in the order they were written.
     */
    private final ByteArrayOutputStream output = new ByteArrayOutputStream();
    /**
     * Field initializers run before setUp swaps the streams, so these hold the originals that
     * tearDown puts back.
     */
    private final PrintStream stdout = System.out;
    private final PrintStream stderr = System.err;

    @BeforeEach
    void setUp() throws Exception {
        data = temp.resolve("plugins/vallerix");
        PrintStream captured = new PrintStream(output, true, UTF_8);
        System.setOut(captured);
        System.setErr(captured);
        // Port 0 lets the system pick a free port, which start reads back through getPort.
        banList = new BanListServer(0, List.of(GRANTED));
    }

    @AfterEach
    void tearDown() {
        banList.stop();
        System.setOut(stdout);
        System.setErr(stderr);
    }

    private String output() {
        return output.toString(UTF_8);
    }

    private Map<String, Object> load(String file) throws Exception {
        return new Yaml().load(Files.readString(data.resolve(file)));
    }

    /** Starts the proxy with a config.yml that points the plug-in at the ban-list stand-in. */
    private ConsoleProxy start(String token) throws Exception {
        // A fresh temp folder has no plug-in folder yet, and config.yml must exist before
        // ConsoleProxy loads the plug-in.
        Files.createDirectories(data);
        Files.writeString(data.resolve("config.yml"), "token: " + token + "\n消息前缀: '联合封禁 >>> '\n"
                + "云端地址: http://127.0.0.1:" + banList.getPort() + "/\n");
        return new ConsoleProxy(data);
    }

    @Test
    void startUpCreatesTheFilesAndRegistersCloudBan() throws Exception {
        // No config is written first, so the files checked below were created by the plug-in; a
        // generated token is Java followed by 28 letters or digits.
        ConsoleProxy proxy = new ConsoleProxy(data);
        assertTrue(load("config.yml").get("token").toString().matches("Java[A-Za-z0-9]{28}"));
        assertEquals("联合封禁 >>> ", load("config.yml").get("消息前缀"));
        assertTrue(load("config.yml").containsKey("提示"));
        assertEquals(Map.of("玩家数据", Map.of()), load("playerdata.yml"));
        assertTrue(output().contains("ValleRix 插件已成功加载!"));
        proxy.handle("cloudban");
        assertTrue(output().contains("联合封禁 >>> 用法: /cloudban <玩家名> <原因>\n"));
    }

    @Test
    void startUpRegistersWithAGrantedToken() throws Exception {
        start(GRANTED);
        assertTrue(output().contains("200 server registered"));
        assertTrue(output().contains("服务器注册信息已发送至 ValleRix 云端。"));
    }

    @Test
    void anUngrantedTokenCanNeitherRegisterNorUpload() throws Exception {
        ConsoleProxy proxy = start("JavaNotGranted000000000000000000");
        proxy.handle("join Steve 203.0.113.7");
        proxy.handle("cloudban Steve griefing");
        proxy.handle("join Alex 203.0.113.7");
        assertTrue(output().contains("403 registration refused"));
        assertTrue(output().contains("服务器注册失败，未获取上传权限"));
        assertTrue(output().contains("403 ban refused"));
        assertTrue(output().contains("上传失败, 未获取上传权限"));
        // The refused upload stored nothing, so the join check finds no ban for a player on the
        // same address.
        assertTrue(output().contains("check Alex 203.0.113.7: {\"exists\":false}"));
    }

    @Test
    void joinRecordsTheAddressAndChecksOnlyPublicOnes() throws Exception {
        ConsoleProxy proxy = start(GRANTED);
        proxy.handle("join Steve 203.0.113.7");
        proxy.handle("join Alex 192.168.1.20");
        proxy.handle("join Bob 172.32.0.1");
        proxy.handle("join Carl 172.31.0.1");
        proxy.handle("join Dan 203.0.113.8 vallerix.bypass");
        assertEquals(Map.of("Steve", "203.0.113.7", "Alex", "192.168.1.20", "Bob", "172.32.0.1", "Carl", "172.31.0.1"),
                load("playerdata.yml").get("玩家数据"));
        String out = output();
        assertTrue(out.contains("check Steve 203.0.113.7: {\"exists\":false}"));
        assertTrue(out.contains("check Bob 172.32.0.1"));
        assertFalse(out.contains("check Alex") || out.contains("check Carl") || out.contains("check Dan"));
        // Carl's join makes four online; Dan is already in the player list when his join runs, so
        // a missing 5/100 shows that a bypassing join reports no count.
        assertTrue(out.contains(": 4/100"));
        assertFalse(out.contains(": 5/100") || out.contains("disconnected"));
        // Links under /proc/self/fd point to resolved paths, so the folder is resolved too before
        // comparing; this check needs Linux.
        Path dataDir = data.toRealPath();
        try (var fds = Files.list(Path.of("/proc/self/fd"))) {
            assertFalse(fds.anyMatch(fd -> {
                try {
                    return Files.readSymbolicLink(fd).startsWith(dataDir);
                } catch (Exception e) {
                    return false;
                }
            }), "config.yml or playerdata.yml is left open");
        }
    }

    @Test
    void cloudBanUploadsAndKicksAndTheJoinCheckKeepsTheBanned() throws Exception {
        ConsoleProxy proxy = start(GRANTED);
        proxy.handle("join Steve 203.0.113.7");
        proxy.handle("cloudban Steve griefing on spawn");
        assertTrue(output().contains("200 ban stored: Steve 203.0.113.7 (griefing on spawn)"));
        assertTrue(output().contains("联合封禁 >>> 玩家 Steve 已添加到云端封禁\n原因: griefing on spawn"));
        assertTrue(output().contains("Steve disconnected: §c联合封禁 - 被手动封禁\n原因: griefing on spawn"));
        // Alex matches the stored ban only by address, yet he is kicked with its reason.
        proxy.handle("join Alex 203.0.113.7");
        assertTrue(output().contains("Alex disconnected: §c联合封禁 - 检查未通过\n原因: griefing on spawn"));
        proxy.handle("cloudban Steve offline");
        assertTrue(output().contains("200 ban stored: Steve 203.0.113.7 (offline)"));
        // Splitting on the phrase gives one more piece than it occurs, so this asserts a single
        // kick: the second ban, made after Steve left, kicks no one.
        assertEquals(1, output().split("Steve disconnected").length - 1);
    }

    @Test
    void cloudBanNeedsARecordedAddressAndThePermission() throws Exception {
        ConsoleProxy proxy = start(GRANTED);
        proxy.handle("cloudban Nobody x");
        assertTrue(output().contains("联合封禁 >>> 错误: 未在本地找到玩家 Nobody 的IP记录，无法上传到联合封禁系统"));
        assertFalse(proxy.plugin.updateToCloudBlackList("Nobody", "x", true));
        proxy.handle("join Steve 203.0.113.7");
        // Steve holds no permissions, so the command's requirement hides it and the dispatcher
        // reports the line as unknown.
        proxy.run("cloudban Steve x", proxy.getPlayer("Steve").orElseThrow());
        assertTrue(output().contains("Unknown command: cloudban Steve x"));
        assertFalse(output().contains("ban stored"));
    }

    @Test
    void theOtherPluginsCallLogsTheAcceptedBan() throws Exception {
        ConsoleProxy proxy = start(GRANTED);
        proxy.handle("join Steve 203.0.113.7");
        // true only means the ban was taken; the success line is printed once the upload finishes.
        assertTrue(proxy.plugin.updateToCloudBlackList("Steve", "cheating", true));
        proxy.handle(""); // a blank console line waits for the upload
        assertTrue(output().contains("玩家 Steve 已成功加入云黑名单\n原因: cheating"));
    }

    @Test
    void cloudBanAloneReloadsConfigAndPlayerData() throws Exception {
        ConsoleProxy proxy = start(GRANTED);
        // Changes the prefix on disk behind the running plug-in, so the usage line still shows the
        // old prefix and the reload message shows the new one.
        Files.writeString(data.resolve("config.yml"), Files.readString(data.resolve("config.yml")).replace("联合封禁 >>> ", "封禁 # "));
        // Eve never joined, so banning her later works only if player data was reloaded from this
        // file.
        Files.writeString(data.resolve("playerdata.yml"), "玩家数据:\n  Eve: 203.0.113.9\n");
        proxy.handle("cloudban");
        assertTrue(output().contains("联合封禁 >>> 用法: /cloudban <玩家名> <原因>"));
        assertTrue(output().contains("封禁 # 配置重载成功"));
        proxy.handle("cloudban Eve spam");
        assertTrue(output().contains("200 ban stored: Eve 203.0.113.9 (spam)"));
    }

    @Test
    void tabCompletesOnlineNames() throws Exception {
        ConsoleProxy proxy = start(GRANTED);
        proxy.handle("join Steve 192.168.1.2");
        proxy.handle("join Sam 192.168.1.3");
        proxy.handle("tab cloudban S");
        assertTrue(output().endsWith("\nSteve Sam\n"));
    }

    @Test
    void reloadWithoutConfigUsesTheTokenItWrites() throws Exception {
        ConsoleProxy proxy = start(GRANTED);
        Files.delete(data.resolve("config.yml"));
        proxy.handle("cloudban");
        // The plug-in's token is a private static field, hence reflection and get(null); it must
        // equal the token the reload wrote to the new config.yml.
        Field token = Vallerix.class.getDeclaredField("token");
        token.setAccessible(true);
        assertEquals(load("config.yml").get("token"), token.get(null));
    }
}
