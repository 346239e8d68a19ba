package com.qualatec.nciyuan.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.qualatec.nciyuan.QQLogin.OpenLoginReqMessage;
import com.qualatec.nciyuan.QQLogin.OpenLoginResult;
import com.qualatec.nciyuan.TestSupport;
import com.qualatec.nciyuan.WorkInfo;
import com.qualatec.nciyuan.clickStatistics.PostClickRequest;
import com.qualatec.nciyuan.net.bean.*;
import com.qualatec.nciyuan.server.ComicServer;
import com.qualatec.nciyuan.vo.Chapter;
import com.qualatec.nciyuan.vo.Comic;
import com.qualatec.nciyuan.vo.DiscoverTag;
import com.qualatec.nciyuan.vo.Element;

import org.apache.commons.codec.binary.Base64;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Each message the app sends, built by its request bean, sent by BaseAsyncTask, parsed by its result bean. */
@RunWith(RobolectricTestRunner.class)
public class NetMessagesTest {
	private ComicServer server;

	@Before
	public void setUp() {
		server = TestSupport.startServer();
	}

	@After
	public void tearDown() {
		TestSupport.reset(server);
	}

	private static String base64(String s) {
		return new String(Base64.encodeBase64(s.getBytes()));
	}

	@Test
	public void accounts() {
		LoginResult registered = TestSupport.register("reader@example.com", "读者", "secret");
		assertEquals("0", registered.getRes_code());
		assertNotNull(registered.getToken());

		Login login = new Login();
		login.setName("reader@example.com");
		login.setPassword(base64("secret"));
		LoginResult logged = TestSupport.send(login, new LoginResult());
		assertEquals("0", logged.getRes_code());
		assertEquals(registered.getUser_id(), logged.getUser_id());
		assertEquals("读者", logged.getNick_name());

		Login wrong = new Login();
		wrong.setName("reader@example.com");
		wrong.setPassword(base64("guess"));
		LoginResult refused = TestSupport.send(wrong, new LoginResult());
		assertEquals("-1", refused.getRes_code());
		assertFalse(refused.getMessage().isEmpty());

		OpenLoginResult open = TestSupport.send(new OpenLoginReqMessage(1, "qq-1", "t", "小企鹅"), new OpenLoginResult());
		assertEquals("0", open.getRes_code());
		assertFalse(open.getUser_id().isEmpty());
		OpenLoginResult clash = TestSupport.send(new OpenLoginReqMessage(2, "wb-1", "t", "读者"), new OpenLoginResult());
		assertEquals("-3", clash.getRes_code());
	}

	@Test
	public void comicsAndChapters() {
		ComicsRecommendResult recommend = TestSupport.send(new ComicsRecommend(), new ComicsRecommendResult());
		for (int i = 1; i <= 22; i++) {
			Element element = recommend.getElements().get(i);
			assertFalse(element.getComic().getCover_url().isEmpty());
		}

		GetComicRequest detail = new GetComicRequest();
		detail.setBookId("101");
		Comic comic = TestSupport.send(detail, new GetComicResult()).getInfo();
		assertEquals("星际旅人", comic.getComic_name());
		assertEquals("11", comic.getAuthor().getAuthor_id());
		assertEquals(3, comic.getChapters().size());

		GetChapterComic chapterRequest = new GetChapterComic();
		chapterRequest.setChapter_id(comic.getChapters().get(1).getChapter_id());
		Chapter chapter = TestSupport.send(chapterRequest, new GetChapterComicResult()).getChapter();
		assertEquals(chapter.getImage_num(), chapter.getImage_list().size());
		assertTrue(chapter.getImage_list().get(0).getImage_url().startsWith(server.getBaseUrl()));
		assertEquals("https://img.example/1.png", WorkInfo.getURL("https://img.example/1.png"));

		TestSupport.send(new PostClickRequest("101"), new TucaoAddResult());
		assertEquals(1, server.getClicks("101"));
	}

	@Test
	public void listsAndSearch() {
		TagSearchResult tags = TestSupport.send(new TagSearchRequest(), new TagSearchResult());
		DiscoverTag tag = tags.getTag_List().get(0);

		DiscoverSearchRequest byTag = new DiscoverSearchRequest();
		byTag.setTag_id(tag.getTagId());
		DiscoverSearchResult tagged = TestSupport.send(byTag, new DiscoverSearchResult());
		assertTrue(tagged.getComic_num() > 0);
		assertEquals(tagged.getComic_num(), tagged.getBooks().size());

		DiscoverSearchRequest byWord = new DiscoverSearchRequest();
		byWord.setKeyword("猫咪");
		SearchResult found = TestSupport.send(byWord, new SearchResult());
		assertEquals("102", found.getBooks().get(0).getComic_id());

		assertFalse(TestSupport.send(new GuessULikeRequest(), new GuessULikeResult()).getBooks().isEmpty());

		ComicsForAuthor author = new ComicsForAuthor();
		author.setAuthor_id("11");
		author.setCount(100);
		author.setPage(1);
		assertEquals(3, TestSupport.send(author, new ComicsForAuthorResult()).getComics().size());

		LastupdateForComics last = new LastupdateForComics();
		last.addComicId(102);
		Comic updated = TestSupport.send(last, new LastupdateForComicsResult()).getComics().get(0);
		assertEquals("102-2", updated.getLast_chapter().getChapter_id());
	}

	@Test
	public void tucao() {
		LoginResult user = TestSupport.register("t@example.com", "吐槽君", "pw");
		TucaoAdd add = new TucaoAdd();
		add.setImage_id("101-1-1");
		add.setTucao_content("好看");
		add.setX("10");
		add.setY("20");
		add.setUser_id(user.getUser_id());
		add.setToken(user.getToken());
		assertEquals("0", TestSupport.send(add, new TucaoAddResult()).getRes_code());

		TucaoByImage query = new TucaoByImage();
		query.setImage_id("101-1-1");
		TucaoByImageResult tucaos = TestSupport.send(query, new TucaoByImageResult());
		assertEquals("101-1-1", tucaos.getImage_id());
		assertEquals("好看", tucaos.getTucao_list().get(0).getTucao_content());
		assertEquals(20, tucaos.getTucao_list().get(0).getY());

		add.setToken("stale");
		assertEquals("-2", TestSupport.send(add, new TucaoAddResult()).getRes_code());
	}

	@Test
	public void apps() {
		GetApkListResult list = TestSupport.send(new GetApkList(), new GetApkListResult());
		GetApkDetail detail = new GetApkDetail();
		detail.setApk_id(list.getAppinfos().get(0).getApk_id());
		GetApkDetailResult app = TestSupport.send(detail, new GetApkDetailResult());
		assertTrue(app.getAppInfo().getApk_image_urls().length > 0);
		assertTrue(app.getAppInfo().getApp_size() > 0);
	}

	@Test
	public void failuresKeepTheRequestId() {
		server.failNext("req_getcomic_comic");
		GetComicRequest detail = new GetComicRequest();
		detail.setBookId("101");
		GetComicResult refused = TestSupport.send(detail, new GetComicResult());
		assertEquals("-1", refused.getRes_code());
		assertNull(refused.getInfo());

		server.stop();
		GetComicRequest offline = new GetComicRequest();
		offline.setMessageId("000");
		assertNull(TestSupport.send(offline, new GetComicResult()));
		assertEquals("000", TestSupport.lastMessageId);
	}
}
